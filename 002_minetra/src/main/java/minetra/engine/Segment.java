/*
 * Segment groups a database's data files and allocates pages and extents across them. The
 * free-space bookkeeping is left to subclasses, which create picks by version. Files are added
 * under the server's database-map lock, and each addition is committed as a configuration change;
 * if that commit fails, the file is taken off again. Allocation first asks the subclass for a free
 * page or a reserved extent, then scans the files, starting with the last one that had room.
 * Super-page logging keeps write-ahead order: log, flush to the LSN, write, restamp, unlatch.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Segment {

    /**
     * The file list starts empty, so getFirstFile, getSuperId and getAllocatedBits need at least
     * one added file.
     */
    public Segment(ServerDatabase database, String id, boolean temp, int version) {
        segmentId = id;
        this.database = database;
        this.temporary = temp;
        this.version = version;
    }

    /**
     * Version 0 maps to FreeListSegment and version 1 to ExtentTreeSegment. Any other value throws error
     * 8000.
     */
    public static Segment create(ServerDatabase database, String id, boolean temp, int version) {
        // The version is kept and written by writeTo, so a reopened segment gets the same
        // subclass.
        switch(version) {
        case 0:
            return new FreeListSegment(database, id, temp, version);
        case 1:
            return new ExtentTreeSegment(database, id, temp, version);
        default:
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, "Unknown segment version type " + version);
        }
    }

    public final void addFile(SegmentFile datafile) {
        files.add(datafile);
    }

    public final DatabaseServer getServer() {
        return database.getServer();
    }

    public final ServerDatabase getDatabase() {
        return database;
    }

    public final String getId() {
        return segmentId;
    }

    public final boolean isTemporary() {
        return temporary;
    }

    public final Collection<SegmentFile> getFiles() {
        return Collections.unmodifiableCollection(files);
    }

    public final SegmentFile getFirstFile() {

        return files.get(0);
    }

    public final void writeTo(DatabaseType databaseDesc) {

        SegmentType segmentDesc = databaseDesc.addNewSegment();
        segmentDesc.setId(segmentId);
        segmentDesc.setTemp(temporary);
        segmentDesc.setVersion(version);
        for (SegmentFile datafile : files) {
            datafile.addFileTo(segmentDesc);
        }
    }

    public final SegmentFile createFile(final DbSession session, final String path, final long maxSize) {

        final DatabaseServer server = getServer();
        server.checkWritable();
        final SegmentFile file;
        synchronized(server.getDatabaseMap()) {

            // The new file's position is the current file count, read before the file is added.
            // The bootstrap record and the data file both carry it, so redoCreateFile can later
            // compare it with files.size().
            int numInSegment = files.size();
            byte[] log = BootstrapLog.segmentRecord(numInSegment, getDatabase().getName(), getId(), path);

            file = server.createDataFile(false, this,  path, numInSegment);
            // Attaching, clearing the header and setting the size limit run in the file's
            // exclusive section. A maxSize of 0 skips setting a limit.
            file.runExclusive(new Runnable() {
                public void run() {
                    addFileWithLog(Segment.this, file, log);
                    file.clearHeader(session);
                    if (maxSize != 0) {
                        file.setMaxFileSize(session, maxSize);
                    }
                }
            });
        }
        return file;
    }

    public final void redoCreateFile(String path, int redoNumInSegment) {

        DatabaseServer server = getServer();
        server.checkWritable();
        synchronized(server.getDatabaseMap()) {
            // Redo applies only when the logged position equals the current file count. For
            // example, with two files already attached, a record for position 1 is skipped because
            // that file exists.
            if(redoNumInSegment != files.size()) {
                return;
            }

            SegmentFile file = server.createDataFile(true, this, path, redoNumInSegment);
            // Redo passes a null log, so commitConfigChange receives no new bootstrap record.
            attachFile(file, null);
        }
    }

    private void attachFile(SegmentFile file, byte[] log) {
        // The file is added before the configuration commit. On a non-null failure it is removed
        // from the list and from the server, then the failure is rethrown.
        addFile(file);
        MinetraException exc = getServer().commitConfigChange(log);
        if (exc != null) {
            files.remove(file);
            getServer().removeDataFile(file);
            throw exc;
        }
    }

    /**
     * The super page is the header page of the first file. An empty file list makes files.get(0)
     * throw IndexOutOfBoundsException.
     */
    public final long getSuperId() {

        return getFirstFile().getHeaderId();
    }

    final public void logSuperPage(DbSession session) {
        // Log the super page and write it through; temporary segments are skipped.

        if (!temporary) {
            DatabaseServer server = session.getKernel();
            long superId = getSuperId();
            PageBuffer superPage = session.getPageManager().fetchPageForUpdate(server, superId);
            // The log is flushed up to the record before the page data is written. The
            // page is then restamped with that LSN and unlatched, in that order.
            long lsn = PageLogRecord.logPageUpdate(session, superId);
            session.getLogManager().flushTo(lsn);
            byte[] superData = superPage.getDataForUpdate();
            writePage(superId, superData);
            superPage.restampLsn(lsn);
            superPage.unlatch(server);
        }
    }

    final public void redoSuperPage(DbSession session, long superId, long lsn) {
        // Redo expects a persistent segment, the current super page and a nonzero LSN.
        assert(!temporary);

        assert(superId == getSuperId());

        assert(lsn != 0);
        DatabaseServer server = session.getKernel();
        PageBuffer superPage = session.getPageManager().fetchLoggedPage(server, superId, lsn);
        long pageLSN = superPage.getDataLsn();

        assert(pageLSN != 0);

        // The page is written only when the logged LSN is newer than the page's own LSN; in every
        // case the page is still unlatched.
        if(lsn > pageLSN) {
            byte[] superData = superPage.getDataForUpdate();
            writePage(superId, superData);
            superPage.restampLsn(lsn);
        }
        superPage.unlatch(server);
    }

    /**
     * Formats the header page of a new file, and on every open of a temporary segment, whose
     * super page logSuperPage never logs.
     */
    public final void loadHeader(byte[] headerData, long headerId) {

        writePage(headerId, headerData);
    }

    public abstract void writePage(long pageId, byte[] data);

    public final Extent allocateExtent(DbSession session, int desiredSize, int maxSize) {

        // If the subclass reserves nothing, findExtent runs with reserve false. It either returns
        // an extent or throws MAX_FILESIZE_REACHED, so this fallback never yields null.
        Extent extent = reserveExtent(session, desiredSize, maxSize);
        if(extent == null) {
            extent = findExtent(session, false, desiredSize);
        }
        return extent;
    }

    public final long allocatePage(DbSession session) {

        long pageid = findFreePage(session);
        // A page id of 0 means the subclass found no free page. A one-page extent is then
        // requested with reserve true, and the assert checks that it holds a single page.
        if(pageid == 0) {
            Extent extent = findExtent(session, true, 1);
            assert(extent.getNumPages() == 1);
            pageid = extent.getFirstPage();
        }

        checkPageId(pageid);
        return pageid;
    }

    public final void checkPageId(long newId) {

        // Offset 0 within a file is its header page, so an allocation that lands there is reported
        // as an internal error.
        long localId = Server.getPageOffset(newId);
        if (localId == 0) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Allocated file header page " + Long.toHexString(newId));
        }
    }

    final Extent findExtent(DbSession session, boolean reserve, int numPages) {

        // currentFile caches the last file that had room and is tried first. The loop then checks
        // every file in order, including that one again, and moves the cache to whichever file
        // succeeds.
        SegmentFile current = currentFile;
        Extent extent;
        if(current != null && (extent = current.allocateExtent(session, true, numPages)) != null) {
            return extent;
        }

        for(SegmentFile file : files) {
            Extent found;
            if((found = file.allocateExtent(session, true, numPages)) != null) {
                currentFile = file;
                return found;
            }
        }

        if(reserve) {
            // As a last resort with reserve true, the first file is asked with its flag set to
            // false. The result is returned without a null check.
            return getFirstFile().allocateExtent(session, false, numPages);
        } else {
            throw new MinetraException(MinetraException.MAX_FILESIZE_REACHED);
        }
    }

    public abstract long findFreePage(DbSession session);

    public abstract Extent reserveExtent(DbSession session, int desiredSize, int maxSize);

    public abstract void freePages(DbSession session, long firstPage, int numPages, long lsn);

    public final void freeExtent(DbSession session, Extent extent) {

        releasePages(session, Extent.firstPageOf(extent), Extent.numPagesOf(extent));
    }

    public abstract void releasePages(DbSession session, long firstPage, int numPages);

    public abstract void reclaimPages(DbSession session, long firstPage, int numPages, long lsn);

    public final void commit(boolean redo) {
        // Outside redo, the checkpoint manager is cleaned before the subclass commit runs.
        if(!redo) {
            DatabaseServer server = getServer();
            server.getCheckpointManager().clean(server);
        }
        doCommit(redo);
    }

    public abstract void doCommit(boolean redo);

    public final void flush(boolean redo) {

        // Redo drops the segment without checking that its pages add up.
        if(!redo) {
            verifyPageCount();
        }
        getDatabase().dropSegment(this, redo);
    }

    private void verifyPageCount() {

        // The expected total counts every file's pages minus its header page. For example, files
        // of 100 and 50 pages give 148, and any other getAllocatedPages value throws
        // SEGMENT_NOT_EMPTY.
        long totalPages = 0;
        for (SegmentFile file : files) {
            long pages = file.getNumPages();
            // Subtract one for page zero which we never use
            totalPages += pages - 1;
        }

        if (getAllocatedPages() != totalPages) {
            throw new MinetraException(MinetraException.SEGMENT_NOT_EMPTY, getId());
        }
    }

    public abstract long getAllocatedPages();

    public final long getFreeSpace() {
        // The result is in bytes. For example, 10 free pages with 4096-byte pages give 40960.
        return getFreePages() * getServer().getPageSize();
    }

    public abstract long getFreePages();

    public final BitSet getAllocatedBits() {

        assert(files.size() == 1);
        final SegmentFile file = getFirstFile();

        final BitSet bits = new BitSet();

        file.runExclusive(new Runnable() {
            @Override
            public void run() {
                int pages = (int) file.getNumPages();
                // BitSet.set excludes its end index, so 8 pages set bits 1 through 7 and leave
                // header bit 0 clear. markBits then adjusts these bits from the subclass's own
                // records for this file id.
                bits.set(1, pages);
                int fileid = file.getFileId();
                markBits(bits, fileid);
            }
        });
        return bits;
    }

    public abstract void markBits(BitSet bits, int fileId);

    public abstract void defragment();

    /**
     * createFile's Runnable calls this static entry, so the attach and its configuration commit
     * happen inside the file's exclusive section.
     */
    public static void addFileWithLog(Segment segment, SegmentFile file, byte[] log) {
        segment.attachFile(file, log);

    }


    private final ServerDatabase database;
    private final String segmentId;
    private final boolean temporary;
    /**
     * A copy-on-write list lets getFiles and the scans in findExtent and writeTo iterate without
     * the database-map lock that writers hold.
     */
    private List<SegmentFile> files = new CopyOnWriteArrayList<SegmentFile>();
    private final int version;
    private SegmentFile currentFile;

    /**
     * An extent is a contiguous run of numPages pages starting at firstPage.
     */
    static class Extent {

        private final long firstPage;
        private final int numPages;

        public Extent(long firstPage, int numPages) {
            this.firstPage = firstPage;
            this.numPages = numPages;
        }

        public long getFirstPage() {
            return firstPage;
        }

        public int getNumPages() {
            return numPages;
        }

        public boolean isEmpty() {
            return numPages == 0;
        }

        public Extent extendWith(long id) {
            // Only an adjacent page grows the run. For (0x10,4), id 0x14 gives (0x10,5), id 0xF
            // gives (0xF,5), and id 0x20 gives null. A run already at Integer.MAX_VALUE also
            // returns null, so the count cannot overflow.
            assert(id < firstPage || id >= firstPage + numPages);

            if(numPages == Integer.MAX_VALUE) {
                // Overflow
                return null;
            }

            long newFirstPage;
            if(id == firstPage + numPages) {
                newFirstPage = firstPage;

            } else if(id == firstPage - 1) {
                newFirstPage = id;
            } else {
                return null;
            }

            return new Extent(newFirstPage, numPages + 1);
        }

        /**
         * For example, (0x10,4) becomes (0x11,3), and a one-page extent becomes an empty one.
         */
        public Extent dropFirstPage() {
            assert(numPages > 0);
            return new Extent(firstPage + 1, numPages - 1);
        }

        public String toString() {
            // Both numbers are shown in hex, to match the page ids in error messages such as
            // checkPageId's.
            return "(" + Long.toHexString(firstPage) + "," + Integer.toHexString(numPages) + ")";
        }

        public static long firstPageOf(Extent extent) {
            return extent.firstPage;
        }

        public static int numPagesOf(Extent extent) {
            return extent.numPages;
        }
    }

}
