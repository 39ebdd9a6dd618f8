/*
 * Keeps a segment's free pages as a chain of allocation pages hanging off its super page, which
 * stores the chain head at byte 49 and the tail at byte 56, both equal to its own id when the
 * chain is empty. Each allocation page holds its owner at 19, entry-area start and end at 26 and
 * 28, the next page at 30, and 15-byte entries from 37: an 8-byte LSN, then a 6-byte page id.
 * insertFreePage appends at the tail; takeFreePage consumes from the head once an entry is old
 * enough, and hands out emptied allocation pages themselves. The static redo methods replay these
 * changes when the record's LSN is newer than the page's.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.BitSet;

public final class FreeListSegment extends Segment {

    public FreeListSegment(ServerDatabase db, String segId, boolean temp, int segmentVersion) {
        super(db, segId, temp, segmentVersion);
    }

    @Override
    public void writePage(long pageid, byte[] buffer) {
        // The following fields have dummy values.
        // Here we ensure that these values are invalid;
        // later, when the allocation page is allocated, the values
        // will be updated to something more meaningful.
        Page.writeLong48(buffer, 49, pageid);
        // Putting the page's own id into both head (49) and tail (56) is what takeFreePage,
        // insertFreePage and the chain walks read as an empty chain, so a new super page starts
        // with no allocation pages.
        Page.writeLong48(buffer, 56, pageid);
    }

    @Override
    public long findFreePage(DbSession session) {
        // 0 means nothing could be taken: either the chain is empty or its first live entry is
        // still too young.
        long result = takeFreePage(session);

        return result;
    }

    @Override
    public Extent reserveExtent(DbSession session, int desiredSize, int maxSize) {
        // desiredSize and maxSize are not consulted: at most one page is taken, so a returned
        // extent always has length 1, and null means the free list yielded nothing.
        long pid = takeFreePage(session);
        if (pid == 0) {
            return null;
        }
        checkPageId(pid);
        return new Extent(pid, 1);
    }

    /**
     * Tries to take a free page from the free list.
     * If the free list cannot yield a page, 0 is returned.
     */
    private long takeFreePage(DbSession session) {
        DatabaseServer db = session.getKernel();
        long lsn;
        long result;
        // Holding the segment's monitor serializes this with insertFreePage, addAllocPage and the
        // other synchronized chain updates.
        synchronized (this) {
            int endOffset;
            int startOffset;
            long superPid = getSuperId();
            PageBuffer lp = session.getPageManager().getPage(db, superPid);

            byte[] buffer = lp.getDataForUpdate();

            long currentAllocationPage = Page.readLong48(buffer, 49);
            // A head equal to the super page means the chain is empty.
            if (currentAllocationPage == superPid) {
                return 0;
            }
            lp = session.getPageManager().getPage(db, currentAllocationPage);
            buffer = lp.getDataForUpdate();
            checkAllocOwner(buffer);
            startOffset = Page.readUnsignedShort(buffer, 26);
            endOffset = Page.readUnsignedShort(buffer, 28);
            // Steps through the entry area 15 bytes at a time; e.g. start 37 and end 67 covers the
            // entries at 37 and 52.
            for (int offset = startOffset; offset < endOffset; offset += 15) {
                long pageLsn = Page.readLong(buffer, offset);
                // A zero LSN marks an entry cleared by reclaimPages or redoClearEntry, and it is
                // skipped.
                if (pageLsn == 0) {
                    continue;
                }
                // if you really need to allocate a temporary segment page,
                // no undo is needed anyway, so you only need to ensure
                // no one is still using the page (up to current time)
                // for permanent segments, we require that no undo is needed anymore
                long oldestLsn = isTemporary() ? db.getCurrentLsn() : db.getOldestLsn();
                // Scanning stops at the first live entry that is not older than the cutoff, even
                // if later entries would qualify, and the caller gets 0.
                if (pageLsn >= oldestLsn) {
                    return 0;
                }
                long pid = Page.readLong48(buffer, offset + 8);
				// We found a page entry that does not require undo. 
				// The page id is in (pid).
                offset += 15;
                // The entry is not erased; moving the start offset past it is what removes it.
                // With the entry at 52 and end 67, the new start is 67 and the page has no live
                // entries left.
                lp = session.getPageManager().fetchPageForUpdate(db, currentAllocationPage);
                if (!isTemporary()) {
                    // The record carries the new start offset so that redoAllocOffset can replay
                    // it; temporary segments skip logging and stamp LSN 0.
                    lsn = AllocLog.logAllocation(session, pid, currentAllocationPage, offset);
                } else {
                    lsn = 0; // no need to log allocation of temp page
                }
                buffer = lp.getDataForUpdate();
                checkAllocOwner(buffer);
                Page.writeShort(buffer, 26, offset);
                lp.restampLsn(lsn);
                lp.unlatch(db);
                return pid;
            }
			// We did not find an allocation page entry whose page was old enough. 
			// If there is a new allocation page, switch current alloc page to the new one.
            long lastFreeAllocPage = Page.readLong48(buffer, 30);
            lp = session.getPageManager().fetchPageForUpdate(db, superPid);
            if (!isTemporary()) {
                lsn = SuperLog.logPageAllocation(session, currentAllocationPage, superPid, lastFreeAllocPage);
            } else {
                lsn = 0;
            }
            buffer = lp.getDataForUpdate();
            Page.writeLong48(buffer, 49, lastFreeAllocPage);
            // If the successor is the super page, the chain is now empty, so the tail is reset as
            // well to keep it matching the head for insertFreePage.
            if (lastFreeAllocPage == superPid) {
                Page.writeLong48(buffer, 56, lastFreeAllocPage);
            }
	    // Release latch on super page prior to releasing log. 
            lp.restampLsn(lsn);
            lp.unlatch(db);
            result = currentAllocationPage;
        }
        // Only this path flushes: after the monitor is released, the log is forced up to the
        // head-switch record before the recycled allocation page is returned.
        if (!isTemporary()) {
            getServer().getLogManager().flushTo(lsn);
        }

        return result;
    }

    @Override
    public void freePages(DbSession session, long pid, int count, long lsn) {
        // All but the last page go through releasePages as ordinary entries; only the last is
        // inserted with the undo flag and the caller's lsn. E.g. pid 100 and count 3 frees 100 and
        // 101 that way, then 102. With count 1, only pid itself is inserted.
        int toBeFreed = count - 1;
        if (toBeFreed > 0) {
            releasePages(session, pid, toBeFreed);
        }
        long lastPageOfBlob = pid + toBeFreed;
        insertFreePage(session, lastPageOfBlob, lsn, true);
    }

    public static void redoAllocOffset(DbSession session, long logLsn, long pageid, long allocId
            , int newEnd) {
        DatabaseServer db = session.getKernel();
        BufferPool pool = db.getPageManager();

        PageBuffer p = pool.getPage(db, allocId);
        long lsn = p.getDataLsn();
        // The record is applied only when the page is initialized (nonzero LSN) and older than the
        // record, so replaying an already applied record changes nothing.
        if (logLsn > lsn && lsn != 0) {
            byte[] buffer = p.getDataForUpdate();
            checkAllocOwner(buffer);
            // newEnd - 15 is the entry that takeFreePage consumed, and the log is flushed up to
            // that entry's LSN before the offset is rewritten.
            int currentEnd = newEnd - 15;
            long pageLsn = Page.readLong(buffer, currentEnd);
            db.flushLogUpTo(pageLsn);
            p = pool.fetchLoggedPage(db, allocId, logLsn);
            buffer = p.getDataForUpdate();
            checkAllocOwner(buffer);
            // The replayed value is stored as the entry-area start at 26, the same field
            // takeFreePage advances.
            Page.writeShort(buffer, 26, newEnd);
            p.restampLsn(logLsn);
            p.unlatch(db);
        }
    }

    public static void redoSuperAlloc(DbSession session, long logLsn
            , long pageid, long superId, long allocId) {
        DatabaseServer db = session.getKernel();
        BufferPool pool = session.getPageManager();
        // Replays the head switch from takeFreePage. The super page must already carry an LSN, and
        // it is unlatched whether or not the change applies.
        PageBuffer p = pool.fetchLoggedPage(db, superId, logLsn);
        long lsn = p.getDataLsn();
        assert lsn != 0;
        if (logLsn > lsn) {
            byte[] buffer = p.getDataForUpdate();
            Page.writeLong48(buffer, 49, allocId);
            if (allocId == superId) {
                Page.writeLong48(buffer, 56, allocId);
            }
            p.restampLsn(logLsn);
        }

        p.unlatch(db);
    }

    public static void logFreeEntry(DbSession session, long lsn, long newPage, long currentAllocationPage, int offset, long pageLsn) {
        // Performs exactly the same replay as redoFreeEntry.
        applyFreeEntry(session, lsn, newPage, currentAllocationPage, offset, pageLsn);
    }

    // Appends a new allocation page to the chain of allocation pages of this segment.
    private synchronized void addAllocPage(DbSession session, long pid, long pageLsn) {
        // The tail (56) is read so that the new page can be linked after it; a tail equal to the
        // super page means there is no previous allocation page to update.
        long segmentId = getSuperId();
        DatabaseServer db = session.getKernel();
        PageBuffer lp = session.getPageManager().getPage(db, segmentId);
        byte[] seg = lp.getDataForUpdate();
        long lastFreeAllocPage = Page.readLong48(seg, 56);
        PageBuffer newPage = session.getPageManager().getFreshPage(db, pid);
        PageBuffer lastPage = null;
        if (lastFreeAllocPage != segmentId) {
            lastPage = session.getPageManager().fetchPageForUpdate(db, lastFreeAllocPage);
        }
        // The super page is latched after the new page and the old tail, and all three are stamped
        // with the same record LSN.
        lp = session.getPageManager().fetchPageForUpdate(db, segmentId);
        long lsn;
        byte[] buffer;
        if (!isTemporary()) {
            lsn = NewAllocLog.writeAllocationRecord(session, pid, segmentId, lastFreeAllocPage, pageLsn);
        } else {
            lsn = 0;
        }

        buffer = newPage.getDataForUpdate();

        Page.writeLong48(buffer, 19, segmentId);
        // Start and end both at 37 give an empty entry area right after the header, and a next
        // pointer equal to the super page marks the end of the chain.
        Page.writeShort(buffer, 26, 37);
        Page.writeShort(buffer, 28, 37);
        Page.writeLong48(buffer, 30, segmentId);

        newPage.restampLsn(lsn);
        newPage.unlatch(db);

        // Links the old tail's next pointer at 30 to the new page.
        if (lastFreeAllocPage != segmentId) {
            buffer = lastPage.getDataForUpdate();
            checkAllocOwner(buffer);
            Page.writeLong48(buffer, 30, pid);
            lastPage.restampLsn(lsn);
            lastPage.unlatch(db);
        }

        seg = lp.getDataForUpdate();

        // In an empty chain, the new page becomes the head as well as the tail.
        if (lastFreeAllocPage == segmentId) {
            Page.writeLong48(seg, 49, pid);
        }
        Page.writeLong48(seg, 56, pid);

        lp.restampLsn(lsn);
        lp.unlatch(db);
    }

    // last parameter used to indicate logging undo rather than logging redo 
    // (but otherwise logging would be the same)
    private void insertFreePage(DbSession session, long pid, long pageLsn, boolean undo) {
        long lsn;
        DatabaseServer db = session.getKernel();
        PageBuffer lp;

        while (true) {
            byte[] seg;
            // Checking for room and writing the entry both happen under the monitor. A new
            // allocation page is found and added outside it, after which the loop retries against
            // the new tail.
            synchronized (this) {
                long segmentId = getSuperId();
                lp = session.getPageManager().getPage(db, segmentId);
                seg = lp.getDataForUpdate();
                long currentAllocationPage = Page.readLong48(seg, 56);
                // An empty chain falls through to adding a first allocation page.
                if (currentAllocationPage != segmentId) {
                    lp = session.getPageManager().getPage(db, currentAllocationPage);
                    byte[] buffer = lp.getDataForUpdate();
                    checkAllocOwner(buffer);
                    int freeAreaEnd = Page.readUnsignedShort(buffer, 28);
                    // An entry fits only while end + 15 does not pass the buffer length, so the
                    // entry area never runs off the page.
                    if (freeAreaEnd + 15 <= buffer.length) {
                        // The entry's LSN is the cutoff that takeFreePage later compares against
                        // the oldest (or current) LSN; the page is not handed out until that
                        // cutoff is passed.
                        long modLsn = isTemporary() ? session.getCurrentTimeStamp() : session.getOldestLsn();
                        lp = session.getPageManager().fetchPageForUpdate(db, currentAllocationPage);
                        // Undo inserts are asserted to be for permanent segments and are always
                        // logged; redo inserts are logged only for permanent segments.
                        if (undo) {
                            assert !isTemporary();
                            lsn = FreeEntryUndoLog.logPageAlloc(session, pid, currentAllocationPage, freeAreaEnd, modLsn, pageLsn);
                        } else {
                            lsn = isTemporary() ? 0 : FreeEntryLogRecord.logAllocation(session, pid, currentAllocationPage, freeAreaEnd, modLsn, pageLsn);
                        }
                        buffer = lp.getDataForUpdate();
                        checkAllocOwner(buffer);
                        Page.writeLong(buffer, freeAreaEnd, modLsn);

                        Page.writeLong48(buffer, freeAreaEnd + 8, pid);
                        Page.writeShort(buffer, 28, freeAreaEnd + 15);

                        lp.restampLsn(lsn);
                        lp.unlatch(db);
                        return;
                    }
                }
            }

            // no room on the current allocation page: add a new one and retry
            long newAllocPage = findExtent(session, true, 1).getFirstPage();
            addAllocPage(session, newAllocPage, pageLsn);
        }
    }

    @Override
    public void releasePages(DbSession session, long pid, int count) {
        // Each page gets its own logged entry stamped with the session's last LSN; count 0 inserts
        // nothing.
        for (int i = 0; i < count; i++) {
            long candidate = pid + i;
            insertFreePage(session, candidate, session.getLastLsn(), false);
        }
    }

    @Override
    public synchronized void reclaimPages(DbSession session, long currentAllocationPage, int freeAreaStart, long lsn) {
        assert !isTemporary();
        DatabaseServer db = session.getKernel();
        long modLSN;
        PageBuffer lp = session.getPageManager().fetchPageForUpdate(db, currentAllocationPage);

        // The clear is logged before it is written. A zero entry LSN makes takeFreePage,
        // getAllocatedPages and markBits ignore the entry, even though it stays inside the
        // start..end range.
        modLSN = AllocPageLogRecord.create(session, currentAllocationPage, freeAreaStart, lsn);
        byte[] buffer = lp.getDataForUpdate();
        checkAllocOwner(buffer);
        Page.writeLong(buffer, freeAreaStart, 0);

        lp.restampLsn(modLSN);
        lp.unlatch(db);
    }

    public static void redoNewPage(DbSession session, long lsn, long newPid, long superId, long oldPid) {
        DatabaseServer db = session.getKernel();
        BufferPool pool = session.getPageManager();
        // Replays addAllocPage. The new page is reinitialized unconditionally, while the old tail
        // and the super page change only if their LSN is older than the record.
        PageBuffer p = pool.getNewPage(db, newPid, lsn);
        byte[] buffer = p.getDataForUpdate();
        Page.writeLong48(buffer, 19, superId);
        Page.writeShort(buffer, 26, 37);
        Page.writeShort(buffer, 28, 37);
        Page.writeLong48(buffer, 30, superId);

        p.restampLsn(lsn);
        p.unlatch(db);

        if (oldPid != superId) {
            p = pool.fetchLoggedPage(db, oldPid, lsn);
            long lastLsn = p.getDataLsn();
            if (lsn > lastLsn && lastLsn != 0) {
                buffer = p.getDataForUpdate();
                checkAllocOwner(buffer);
                Page.writeLong48(buffer, 30, newPid);
                p.restampLsn(lsn);
            }
            p.unlatch(db);
        }

        p = pool.fetchLoggedPage(db, superId, lsn);
        long lastLsn = p.getDataLsn();
        assert lastLsn != 0;
        if (lsn > lastLsn) {
            buffer = p.getDataForUpdate();
            Page.writeLong48(buffer, 56, newPid);

            if (oldPid == superId) {
                Page.writeLong48(buffer, 49, newPid);
            }
            p.restampLsn(lsn);
        }
        p.unlatch(db);
    }

    private static void applyFreeEntry(DbSession session, long lsn, long pageid, long allocationPage, int freeAreaStart, long pageLsn) {
        DatabaseServer db = session.getKernel();
        BufferPool pool = session.getPageManager();

        // The entry is rewritten with the session's oldest LSN at replay time, and the end offset
        // moves to 15 past freeAreaStart.
        PageBuffer p = pool.fetchLoggedPage(db, allocationPage, lsn);
        long lastLsn = p.getDataLsn();
        if (lastLsn < lsn && lastLsn != 0) {
            byte[] buffer = p.getDataForUpdate();
            checkAllocOwner(buffer);
            long t = session.getOldestLsn();
            Page.writeLong(buffer, freeAreaStart, t);
            Page.writeLong48(buffer, freeAreaStart + 8, pageid);
            Page.writeShort(buffer, 28, freeAreaStart + 15);
            p.restampLsn(lsn);
        }
        p.unlatch(db);
    }

    public static void redoFreeEntry(DbSession session, long lsn, long newPage, long currentAllocationPage, int offset, long pageLsn) {
        applyFreeEntry(session, lsn, newPage, currentAllocationPage, offset, pageLsn);
    }

    public static void redoClearEntry(DbSession session, long lsn, long currentAllocationPage, int freeAreaStart) {
        DatabaseServer db = session.getKernel();
        BufferPool pool = session.getPageManager();
        // Replays reclaimPages by zeroing the entry LSN, under the same newer-record rule.
        PageBuffer p = pool.fetchLoggedPage(db, currentAllocationPage, lsn);

        long candidate = p.getDataLsn();
        if (lsn > candidate && candidate != 0) {
            byte[] buffer = p.getDataForUpdate();
            checkAllocOwner(buffer);
            Page.writeLong(buffer, freeAreaStart, 0);
            p.restampLsn(lsn);
        }
        p.unlatch(db);
    }

    @Override
    public synchronized void doCommit(boolean redo) {
        flush(redo);
    }

    @Override
    public long getFreePages() {
        // Reports the same count as getAllocatedPages.
        return getAllocatedPages();
    }

    @Override
    public synchronized long getAllocatedPages() {
        long result = 0;
        DatabaseServer db = getServer();
        if (db.isReadOnly()) {
            return 0;
        }

        // Uses the same age cutoff as takeFreePage.
        long oldestLsn = isTemporary() ? db.getCurrentLsn() : db.getOldestLsn();
        long segmentId = getSuperId();
        BufferPool pool = db.getPageManager();

        PageBuffer lp = pool.getPage(db, segmentId);
        byte[] buffer = lp.getDataForUpdate();
        long currentAllocationPage = Page.readLong48(buffer, 49);
        // Follows next pointers from the head until the chain returns to the super page. It counts
        // every allocation page (takeFreePage hands these out once they are empty) plus each old
        // enough entry. E.g. two allocation pages holding three old entries and one young entry
        // give 5.
        while (currentAllocationPage != segmentId) {
            result++;
            lp = pool.getPage(db, currentAllocationPage);
            buffer = lp.getDataForUpdate();
            checkAllocOwner(buffer);
            int freeAreaStart = Page.readUnsignedShort(buffer, 26);
            int freeAreaEnd = Page.readUnsignedShort(buffer, 28);
            for (int o = freeAreaStart; o < freeAreaEnd; o += 15) {
                long currentLsn = Page.readLong(buffer, o);

                // same as in takeFreePage:
                if (currentLsn != 0 && currentLsn < oldestLsn) {
                    result++;
                }
            }
            currentAllocationPage = Page.readLong48(buffer, 30);
        }

        return result;
    }

    @Override
    public synchronized void markBits(BitSet ids, int fileid) {
        assert !isTemporary();
        DatabaseServer db = getServer();
        long oldestLsn = db.getOldestLsn();
        long segmentId = getSuperId();
        BufferPool pool = db.getPageManager();
        PageBuffer lp = pool.getPage(db, segmentId);
        byte[] buffer = lp.getDataForUpdate();
        long currentAllocationPage = Page.readLong48(buffer, 49);

        // Clears from ids the bit of each allocation page and of each old enough entry page, using
        // the page's offset within its file as the bit index. Each bit is asserted to be set
        // beforehand, and each page to lie in file fileid.
        while (currentAllocationPage != segmentId) {
            // clear the allocation bit
            assert Server.getFileNumber(currentAllocationPage) == fileid;
            int bit = (int) Server.getPageOffset(currentAllocationPage);
            assert ids.get(bit) : Long.toHexString(currentAllocationPage);
            ids.clear(bit);

            // now do the same for the pages recorded in the allocaiton block
            lp = pool.getPage(db, currentAllocationPage);
            buffer = lp.getDataForUpdate();
            checkAllocOwner(buffer);
            int start = Page.readUnsignedShort(buffer, 26);
            int end = Page.readUnsignedShort(buffer, 28);
            for (int i = start; i < end; i += 15) {
                long currentLsn = Page.readLong(buffer, i);
                if (currentLsn != 0 && currentLsn < oldestLsn) {
                    long pageid = Page.readLong48(buffer, i + 8);
                    assert Server.getFileNumber(pageid) == fileid;
                    bit = (int) Server.getPageOffset(pageid);
                    assert ids.get(bit) : ("allocId = " + Long.toHexString(currentAllocationPage)
                            + " start = " + Integer.toHexString(i)
                            + " pageid = " + Long.toHexString(pageid));

                    ids.clear(bit);
                }
            }
            currentAllocationPage = Page.readLong48(buffer, 30);
        }
    }

    @Override
    public void defragment() {
    }

    private static void checkAllocOwner(byte[] buffer) {
        // The owner stored at 19 must be the first page of its file (offset 0), otherwise an
        // internal error is thrown; addAllocPage and redoNewPage store the super page id there.
        long owner = Page.readLong48(buffer, 19);
        long localid = Server.getPageOffset(owner);
        if (localid != 0) {
            throw new MinetraException(
                    MinetraException.INTERNAL_ERROR
                    , "Expected allocation page owner at start of file, found " + Long.toHexString(owner)
            );
        }
    }
}
