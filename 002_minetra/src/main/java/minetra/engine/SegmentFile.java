package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file of a segment. Its header page holds the size limit, the number of
 * used pages and the LSN of the file.
 */
public final class SegmentFile
{
    private static final Logger logger = Logger.getLogger(SegmentFile.class.getName());

	/** Segment the file belongs to */
	private final Segment segment;

	/** File on disk */
	private final File file;

	/** Path of the file as stored in the segment description */
	private final String path;

	/** ID of the file */
	private final int fileId;

	/** True if the files cannot be modified */
	private final boolean readonly;

	/** LSN of last applied log record (cached copy from page header) */
	private long lastLsn;

	/** True if the file has been deleted */
	private boolean deleted;

	/** True if data on the file may have changed */
	private boolean dirty;

	/** Currently open handle, if any */
	private PageWriter.Open openFile;

	public SegmentFile(Segment segment, File file, String path, int fileId, boolean readonly)
	{
		this.segment = segment;
		this.file = file;
		this.path = path;
		this.fileId = fileId;
		// A writable file opened without write permission on disk is treated as read-only, so
		// later handles use mode "r".
		this.readonly = readonly || !file.canWrite();

		try {
			RandomAccessFile raf = openFileHandle();
			try {
				// Temporary segments get a fresh header on every open, as does a new, empty file;
				// other segments keep theirs and only load the last LSN.
				if(segment.isTemporary() || raf.length() == 0) {
					initHeader(raf);
				}
				else {
					readHeader(raf);
				}
			}
			finally {
				raf.close();
			}
		}
		catch(IOException ex) {
			throw new MinetraException(MinetraException.IO_ERROR, ex);
		}
	}

	public PageWriter.Open openFileHandle() {
		String mode = readonly ? "r" : "rw";
        try {
            return new PageWriter.Open(file, mode, this);
        } catch (IOException ex) {
            throw new MinetraException(MinetraException.IO_ERROR, ex);
        }
	}

    private void initHeader(RandomAccessFile file) throws IOException {
		long maxFileSize;
		// Reuses a size limit already stored at offset 27 when the file holds enough bytes for it,
		// otherwise limit 0.
		if(file.length() >= 35) {
			file.seek(27);
			byte[] sizeBuf = new byte[8];
			file.readFully(sizeBuf);
			maxFileSize = Page.readLong(sizeBuf, 0);
		}
		else {
			maxFileSize = 0;
		}
		int pgsize = getPageSize();
		long headerId = getHeaderId();
		byte[] data = new byte[pgsize];
		Page.writeLong(data, 27, maxFileSize);
		// Max pages is the size limit divided by the page size, e.g. 1048576 bytes at 4096 per
		// page gives 256.
		Page.writeLong48(data, 35, maxFileSize / getPageSize());
		// The page count starts at 1 because the header page itself counts as used.
		Page.writeLong48(data, 42, 1); // The header

		segment.loadHeader(data, headerId);
		PageBuffer.initPageHeader(data, headerId);
		file.seek(0);
		file.write(data);
		// Cuts the file to the header page, dropping any old data of the temporary segment.
		file.setLength(pgsize);
	}

	private void readHeader(RandomAccessFile file) throws IOException {
		// Files shorter than 49 bytes keep lastLsn at 0.
		if(file.length() >= 49) {
			file.seek(19);
			byte[] lsnBuf = new byte[8];
			file.readFully(lsnBuf);
			lastLsn = Page.readLong(lsnBuf, 0);
		}
	}

	private DatabaseServer getServer() {
		return segment.getServer();
	}

	private int getPageSize() {
		return getServer().getPageSize();
	}

	public String getFileName()
	{
		try {
			return file.getCanonicalPath();
		}
		catch(IOException ex) {
			throw new MinetraException(MinetraException.IO_ERROR, ex);
		}
	}

	public String getPath()
	{
		return path;
	}

	public int getFileId()
	{
		return fileId;
	}

	public long getLastLsn()
	{
		return lastLsn;
	}

	public synchronized long getNumPages()
	{
		DatabaseServer server = getServer();
		long headerId = getHeaderId();
		PageBuffer page = server.getPageManager().getPage(server, headerId);
		byte[] data = page.getDataForUpdate();
		long numPages = Page.readLong48(data, 42);
		return numPages;
	}

	public synchronized long getMaxFileSize()
	{
		DatabaseServer server = getServer();
		long headerId = getHeaderId();
		PageBuffer page = server.getPageManager().getPage(server, headerId);
		byte[] data = page.getDataForUpdate();
		long maxSize = Page.readLong(data, 27);
		return maxSize;
	}

	/**
	 * Update physical storage size limit. The change is logged when no lsn is
	 * given and the segment is not temporary.
	 */
	private void updateHeader(DbSession session, long lastLsn, long maxSize)
	{
		long maxPages = maxSize / getPageSize();
		long headerId = getHeaderId();
		DatabaseServer server = session.getKernel();
		PageBuffer page = session.getPageManager().fetchLoggedPage(server, headerId, lastLsn);
		// An lsn of 0 means a new change: it is logged now, except for temporary segments, which
		// are never logged; a given lsn means replay.
		if(lastLsn == 0 && !segment.isTemporary()) {
			lastLsn = PageValueLogRecord.logPageValue(session, headerId, maxSize);
		}
		byte[] data = page.getDataForUpdate();
		Page.writeLong(data, 27, maxSize);
		Page.writeLong48(data, 35, maxPages);
		page.restampLsn(lastLsn);
		page.unlatch(server);
	}

	public synchronized void setMaxFileSize(DbSession session, long maxSize)
	{
		updateHeader(session, 0, maxSize);
	}

	public synchronized void setMaxFileSizeAt(DbSession session, long lsn, long maxSize)
	{
		assert !segment.isTemporary();
		assert lsn != 0;
		updateHeader(session, lsn, maxSize);
	}

	public void addFileTo(SegmentType seg)
	{
		FileType descr = seg.addNewFile();
		descr.setPath(path);
		descr.setId(fileId);
	}

	public Segment getSegment() {
		return segment;
	}

	public long getHeaderId() {
		return headerIdFor(fileId);
	}

	public static long headerIdFor(int fileId) {
        // Each file owns a page id range of 2^34 pages; file 3 starts at 3 << 34 = 51539607552,
        // and that first page is the header.
        return ((long)fileId) << 34;
	}

	private void resetHeader(DbSession session, long lsn) {
		long headerId = getHeaderId();
		DatabaseServer server = session.getKernel();
		PageBuffer page = session.getPageManager().fetchLoggedPage(server, headerId, lsn);
		// With lsn 0 a page free record is logged first, so the reset gets its own LSN.
		if(lsn == 0) {
			assert !segment.isTemporary();
			lsn = FileResetRecord.logPageFree(session, headerId);
		}
		lastLsn = lsn;

		byte[] data = page.getDataForUpdate();
		// Clears the limit and max pages, and sets the page count back to just the header.
		Page.writeLong(data, 27, 0);
		Page.writeLong48(data, 35, 0);
		Page.writeLong48(data, 42, 1);
		Page.writeLong(data, 19, lsn);
		page.restampLsn(lsn);
		page.unlatch(server);
	}

	/**
	 * Clear the segment with a valid lsn.
	 */
	public void clearHeader(DbSession session) {
		if(!segment.isTemporary()) {
			resetHeader(session, 0);
		}
	}

	/**
	 * Truncate all data in the file and update the header page.
	 */
	public void truncate(DbSession session, long lsn)
	{
		assert !segment.isTemporary();
		assert lsn != 0;

		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				// An emptied file gets a fresh header page, as a new file does, for resetHeader to read.
				raf.setLength(0);
				initHeader(raf);
			}
			finally {
				raf.close();
			}
		}
		catch (IOException ioe) {
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
		// The header is rewritten after the file is emptied, at the given lsn.
		resetHeader(session, lsn);
	}

	public synchronized Segment.Extent allocateExtent(DbSession session, boolean limitSize, int numPages)
	{
		long headerId = getHeaderId();
		DatabaseServer server = session.getKernel();
		PageBuffer page = session.getPageManager().getPage(server, headerId);
		byte[] data = page.getDataForUpdate();
		long currentPages = Page.readLong48(data, 42);
		if(limitSize) {
			long maxSize = Page.readLong(data, 27);
			// A size limit of 0 means no limit.
			if(maxSize != 0) {
				long maxPages = Page.readLong48(data, 35);
				long availablePages = maxPages - currentPages;
				if(availablePages <= 0) {
					return null;
				}
				// Near the limit the extent shrinks to the pages left; with none left null is
				// returned.
				if(availablePages < numPages) {
					numPages = (int)availablePages;
				}
			}
		}

		// New pages follow the used ones, e.g. a header at 2^34 with 10 pages used gives first
		// page 2^34 + 10.
		long firstPage = headerId + currentPages;
		page = session.getPageManager().fetchPageForUpdate(server, headerId);
		// Temporary segments are not logged and get LSN 0.
		long lsn = segment.isTemporary() ? 0 : FileExtendRecord.logAllocation(session, headerId, firstPage, numPages);
		data = page.getDataForUpdate();
		Page.writeLong48(data, 42, currentPages + numPages);
		page.restampLsn(lsn);
		page.unlatch(server);
		return new Segment.Extent(firstPage, numPages);
	}

	/**
	 * Update the page count in the header of the file holding the given page
	 * after a single page has been allocated.
	 */
	public static void updateLsn(DbSession session, long lsn, long pageId)
	{
		int fileId = Server.getFileNumber(pageId);
		long headerId = headerIdFor(fileId);
		updatePageCount(session, lsn, headerId, pageId, 1);
	}

	/**
	 * Set the page count in the header page to cover the given pages, if the
	 * lsn is newer than the header page.
	 */
	public static void updatePageCount(DbSession session, long lsn, long headerId, long firstPageId, int numPages) {
		DatabaseServer server = session.getKernel();
		PageBuffer page = session.getPageManager().fetchLoggedPage(server, headerId, lsn);
		long pageLsn = page.getDataLsn();
		assert pageLsn != 0;
		// Replay runs only if the record is newer than the page, so applying it twice changes
		// nothing.
		if(lsn > pageLsn) { // otherwise already applied
			byte[] data = page.getDataForUpdate();
			// The count covers up to the last new page, e.g. first page header+5 with 3 pages
			// gives 8, and is bounded by 2^34 pages per file.
			long currentPages = firstPageId - headerId + numPages;
			assert currentPages > 0 && currentPages <= 17179869184L: lsn;
			Page.writeLong48(data, 42, currentPages);
			page.restampLsn(lsn);
		}
		page.unlatch(server);
	}

	/**
	 * Mark the file as having been changed, so it may need to be synced.
	 */
	public void markDirty()
	{
		this.dirty = true;
	}

	/**
	 * Test if the file may need to be synced. If so, clears the mark for the next call.
	 * In fact the file is never synced in the case of temporary segments.
	 */
	public boolean checkAndClearDirty()
	{
		// The flag is cleared only when true is returned; temporary segments always give false and
		// keep it.
		if(dirty && !segment.isTemporary()) {
			dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Open a file for reading, or return null if the file has been deleted.
	 */
	public synchronized RandomAccessFile openReader() throws IOException
	{
		if(deleted) {
			return null;
		}
		return new RandomAccessFile(file, "r");
	}

	/**
	 * Delete the file from disk.
	 */
	public synchronized void delete()
	{
		// Marked deleted even if the delete on disk fails, so openReader returns null after this.
		deleted = true;
		if(!file.delete()) {
            logger.log(Level.WARNING, "Could not delete file {0}", file.getAbsolutePath());
		}
	}

	/**
	 * Runs the action under this file's lock, so it does not overlap the synchronized methods.
	 */
	public synchronized void runExclusive(Runnable action)
	{
		action.run();
	}

	public PageWriter.Open getOpenFile() {
		return openFile;
	}

	public void setOpenFile(PageWriter.Open openFile) {
		this.openFile = openFile;
	}
}
