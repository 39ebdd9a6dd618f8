/*
 * Manages a segment's free space through its superblock, which roots three structures: a stack of
 * single free pages, a queue of released extents, and two extent trees that hold the same free
 * extents under different orderings. `findFreePage` and `pushStackPage` pop and push single pages
 * on the stack. `releasePages` appends an extent to the queue tail, stamped with an allocation
 * LSN. `refreshQueueHead` later moves entries older than the server's oldest LSN into the trees
 * through `freeExtentCoalesced`, which merges each one with adjacent free extents. `reserveExtent`
 * takes extents back out. Each logged change locks the page, writes a log record unless the
 * segment is temporary, updates the bytes, and restamps the page LSN. The matching redo and undo
 * methods repeat the change only when the record is newer than the page.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.BitSet;

public final class ExtentTreeSegment extends Segment
{
    /* Superblock layout: [49] magic number, [57] top of the allocation
     * stack, [64] head of the extent queue, [71] tail of the extent queue,
     * [78]/[85] block tree root/depth, [86]/[93] size tree root/depth.
     *
     * Stack pages: [19] owner, [26] magic number, [34] next page.
     * Queue pages: [19] owner, [26] magic number, [34] head offset,
     * [36] tail offset, [38] next page; each 19-byte entry holds the
     * allocation LSN, the first page and the number of pages.
     */

    private final BlockTree blockTree = new BlockTree(this);
    /**
     * Both trees index the same free extents, so every insert or remove in one has a matching step
     * in the other; only this tree writes log records.
     */
    private final SizeTree sizeTree = new SizeTree(this);
    /**
     * True while `refreshQueueHead` scans the queue, so that `markQueueDirty` leaves the
     * checkpoint enqueue to `finishQueueUpdate`.
     */
    private boolean queueUpdating;
    /**
     * Allocation LSN of the oldest queue entry known to be waiting; 0 means nothing is pending and
     * this segment need not be enqueued.
     */
    private long pendingLsn;

    public ExtentTreeSegment(ServerDatabase db, String segId, boolean temp, int segmentVersion)
    {
        super(db, segId, temp, segmentVersion);
    }

    //////////////////////////////////////////////////////////////////////////
    // Helpers:
    //////////////////////////////////////////////////////////////////////////

    private LockTable getLockTable()
    {
        // The server's resource registry serves as the lock table, with locks keyed by page id;
        // every acquire in this class is meant to be paired with a `release` of the same id.
        return getServer().getResourceRegistry();
    }

    private void acquireRead(long id)
    {
        getLockTable().acquireShared(id);
    }

    private void acquireWrite(long id)
    {
        getLockTable().acquireExclusive(id);
    }

    private void release(long id)
    {
        getLockTable().release(id);
    }

    /**
     * Returns the buffered page's bytes through `getDataForUpdate`, so writes to the array change
     * the cached page; most callers here take a lock on the page before reading it.
     */
    public byte[] readPage(long pageid)
    {
        DatabaseServer server = getServer();
        PageBuffer pageImpl = server.getPageManager().
            getPage(server, pageid);
        return pageImpl.getDataForUpdate();
    }

    public PageBuffer getPageForWrite(long pageid)
    {
        DatabaseServer server = getServer();
        return server.getPageManager().fetchPage(server, pageid);
    }

    /**
     * Used by the redo and undo paths, which then compare the page's data LSN with the record LSN
     * to decide whether to reapply a change.
     */
    public PageBuffer getPageAtLsn(long pageid, long lsn)
    {
        DatabaseServer server = getServer();
        return server.getPageManager().fetchLoggedPage(server, pageid, lsn);
    }

    /**
     * Used when a page's whole content is about to be rewritten, as for new stack and queue header
     * pages.
     */
    public PageBuffer getNewPage(long id)
    {
        DatabaseServer server = getServer();
        return server.getPageManager().getPageWithUpdate(server, id, true);
    }

    /**
     * Redo counterpart of `getNewPage`: it gives the page at the record's LSN so its header can be
     * rewritten from scratch.
     */
    public PageBuffer getPageForWriteAt(long id, long lsn)
    {
        DatabaseServer server = getServer();
        return server.getPageManager().getNewPage(server, id, lsn);
    }

    //////////////////////////////////////////////////////////////////////////
    // Overrides from Segment:
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void writePage(long superId, byte[] superData)
    {
        // Formats a fresh superblock: the magic value plus zero stack top, queue head and tail,
        // and both tree roots and depths. A page id of 0 ends every chain walk in this class, so
        // zero here means the stack and queue are empty.
        Page.writeLong(superData, 49, 9066470626071121759L);
        Page.writeLong48(superData, 57, 0);
        Page.writeLong48(superData, 64, 0);
        Page.writeLong48(superData, 71, 0);
        Page.writeLong48(superData, 78, 0);
        Page.writeByte(superData, 85, 0);
        Page.writeLong48(superData, 86, 0);
        Page.writeByte(superData, 93, 0);
    }

    /**
     * Pops one page from the allocation stack, or returns 0 when the stack is empty.
     */
    @Override
    public long findFreePage(DbSession session)
    {
        long superId = getSuperId();
        acquireRead(superId);
        byte[] superData = readPage(superId);
        verifySuperblock(superData);
        // The first read is a cheap check under a shared lock, so an empty stack returns without
        // taking the exclusive lock.
        long head = Page.readLong48(superData, 57);
        release(superId);

        if (head == 0)
        {
            return 0;
        }

        // The top is read again under the exclusive lock because another thread may have popped it
        // in the gap; if the stack emptied meanwhile, the 0 read here is returned.
        acquireWrite(superId);
        PageBuffer superPage = getPageForWrite(superId);
        superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        head = Page.readLong48(superData, 57);
        if (head != 0)
        {
            byte[] headData = readPage(head);
            verifyStackPage(headData, head);
            long next = Page.readLong48(headData, 34);
            // The pop is logged before the superblock is changed, and the record's LSN then stamps
            // the page; temporary segments skip logging and stamp with 0.
            long lsn = isTemporary() ? 0 : StackPopRecord.logLink(session,
                head, next);
            Page.writeLong48(superData, 57, next);
            superPage.restampLsn(lsn);
        }
        release(superId);
        return head;
    }

    public void verifySuperblock(byte[] superData)
    {
        // Throws an internal error when the fixed magic value at offset 49 is missing, which stops
        // every operation here from reading a page that is not this segment's superblock.
        if (Page.readLong(superData, 49) != 9066470626071121759L)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Superblock page " +
                Long.toHexString(getSuperId()) +
                " contains incorrect magic number");
        }
    }

    private void verifyStackPage(byte[] headData, long head)
    {
        // The owner field has to equal this segment's superblock id, so a page linked from another
        // segment's stack is rejected.
        if (Page.readLong48(headData, 19) != getSuperId())
        {
            throw new
                MinetraException(2, "Page " +
                    Long.toHexString(head) +
                    " on allocation stack contains incorrect owner");
        }
        if (Page.readLong(headData, 26) != -385815486592388353L)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " +
                Long.toHexString(head) +
                " on allocation stack contains incorrect magic number");
        }
    }

    /**
     * Checks the owner and magic value, that the head offset does not pass the tail, and that only
     * a full page links to a next page.
     */
    private void verifyQueuePage(byte[] queueData, long queueId)
    {
        long ownerId = Page.readLong48(queueData, 19);
        if (ownerId != getSuperId())
        {
            throw new
                MinetraException(2, "Page " +
                    Long.toHexString(queueId) +
                    " in extent queue contains incorrect owner");
        }
        if (Page.readLong(queueData, 26) != 8833748715045695396L)
        {
            throw new
                MinetraException(2, "Page " +
                    Long.toHexString(queueId) +
                    " in extent queue contains incorrect magic number");
        }
        int headInPage = Page.readUnsignedShort(queueData, 34);
        int tailInPage = Page.readUnsignedShort(queueData, 36);
        if (headInPage > tailInPage)
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " +
                Long.toHexString(queueId) +
                " in extent queue has head after tail");
        }
        // Example with a 100-byte array: a linked page whose tail is 64 gives 83 < 100 and is
        // rejected, while a tail of 82 gives 101 and passes.
        if ((Page.readLong48(queueData, 38) != 0) &&
            (tailInPage + 19 < queueData.length))
        {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " +
                Long.toHexString(queueId) +
                " in extent queue has next, but is not full");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Public methods:
    //////////////////////////////////////////////////////////////////////////

    public void pushFreePage(DbSession session, long head, long prevLSN)
    {
        // Adds the page to the top of the allocation stack through `pushStackPage`.
        pushStackPage(session, head, prevLSN);
    }

    /**
     * Replays a pop: sets the stack top to the logged next page, but only when the record is newer
     * than the superblock, so replaying twice does not change it again.
     */
    public void redoPopFreePage(long lsn, long next)
    {
        long superId = getSuperId();
        PageBuffer superPage = getPageAtLsn(superId, lsn);
        long pageLSN = superPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            byte[] superData = superPage.getDataForUpdate();
            verifySuperblock(superData);
            Page.writeLong48(superData, 57, next);
            superPage.restampLsn(lsn);
        }
        release(superId);
    }

    /**
     * Makes `pageid` the new stack top: its bytes are overwritten with a stack header whose next
     * field holds the old top. The page is fetched before the superblock lock is taken, and the
     * log record is written before either page is changed.
     */
    public void pushStackPage(DbSession session, long pageid, long prevLSN)
    {
        long superId = getSuperId();
        PageBuffer headPage = getNewPage(pageid);

        acquireWrite(superId);
        PageBuffer superPage = getPageForWrite(superId);
        byte[] superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        long next = Page.readLong48(superData, 57);

        long lsn = isTemporary() ? 0 : NextPageRecord.writeRecord(session,
            pageid, next, prevLSN);
        Page.writeLong48(superData, 57, pageid);
        byte[] headData = headPage.getDataForUpdate();
        initStackPage(headData, superId, next);
        superPage.restampLsn(lsn);
        // Both pages carry the same LSN, so a later redo of this one record treats them alike.
        headPage.restampLsn(lsn);
        release(superId);
        release(pageid);
    }

    /**
     * Replays a push: the head page is rewritten in full with no LSN check, since `initStackPage`
     * gives the same bytes each time; only the superblock change depends on the record being
     * newer.
     */
    public void redoPushStackPage(long lsn, long head, long next)
    {
        long superId = getSuperId();
        PageBuffer headPage = getPageForWriteAt(head, lsn);
        byte[] headData = headPage.getDataForUpdate();
        initStackPage(headData, superId, next);
        headPage.restampLsn(lsn);
        release(head);

        PageBuffer superPage = getPageAtLsn(superId, lsn);
        byte[] superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        long pageLSN = superPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            Page.writeLong48(superData, 57, head);
            superPage.restampLsn(lsn);
        }
        release(superId);
    }

    /**
     * Writes the stack header: owner at offset 19, magic value at 26, next page at 34.
     */
    private static void initStackPage(byte[] headData, long superId, long next)
    {
        Page.writeLong48(headData, 19, superId);
        Page.writeLong(headData, 26, -385815486592388353L);
        Page.writeLong48(headData, 34, next);
    }

    /**
     * With assertions on, fails when no allocation LSN is pending, so it is meant to be read only
     * after `markQueueDirty` or `finishQueueUpdate` has set one.
     */
    public long getPendingLSN()
    {
        long lsn = pendingLsn;
        assert lsn != 0;
        return lsn;
    }

    /**
     * Clears the pending LSN, drains every queue entry that has become reusable into the trees,
     * then records the allocation LSN of the first entry still waiting and enqueues the segment if
     * anything is pending.
     */
    public void refreshQueueHead(DbSession session)
    {
        markQueueUpdating();
        long newQueueHeadLSN = findOldestAllocLsn(session);
        finishQueueUpdate(newQueueHeadLSN);
    }

    private synchronized void markQueueUpdating()
    {
        queueUpdating = true;
        pendingLsn = 0;
    }

    /**
     * `pendingLsn` was reset to 0 by `markQueueUpdating`, so a value found here with no new head
     * LSN came from a `markQueueDirty` during the scan; that case still enqueues the segment.
     */
    private synchronized void finishQueueUpdate(long newQueueHeadLSN)
    {
        queueUpdating = false;
        if (newQueueHeadLSN != 0)
        {
            pendingLsn = newQueueHeadLSN;
        }
        if (pendingLsn != 0)
        {
            getServer().getCheckpointManager().enqueue(this);
        }
    }

    /**
     * Walks the queue from its head. Each entry whose allocation LSN is older than the server
     * horizon is consumed: the head offset moves 19 bytes and the extent goes to
     * `freeExtentCoalesced`. The loop then re-reads the same page. Example: head 45, tail 83,
     * horizon 150; an entry stamped 100 is consumed and head becomes 64; the next entry, stamped
     * 200, ends the walk and 200 is returned. It returns 0 when the queue runs out.
     */
    private long findOldestAllocLsn(DbSession session)
    {
        long prevLSN = session.getLastLsn();
        long superId = getSuperId();
        acquireRead(superId);
        byte[] superData = readPage(superId);
        verifySuperblock(superData);
        long headId = Page.readLong48(superData, 64);
        release(superId);
        while (headId != 0)
        {
            acquireWrite(headId);
            PageBuffer headPage = getPageForWrite(headId);
            byte[] headData = headPage.getDataForUpdate();
            verifyQueuePage(headData, headId);
            int headInPage = Page.readUnsignedShort(headData, 34);
            int tailInPage = Page.readUnsignedShort(headData, 36);
            if (headInPage < tailInPage)
            {
                long allocLSN = Page.readLong(headData, headInPage);
                // Temporary segments stamp entries with the session timestamp and compare against
                // the current LSN; other segments compare against the oldest LSN.
                long globalUndoLSN = isTemporary() ? getServer().getCurrentLsn() :
                    getServer().getOldestLsn();
                if (allocLSN < globalUndoLSN)
                {
                    long firstPage = Page.readLong48(headData, headInPage + 8);
                    int numPages = Page.readInt(headData, headInPage + 15);
                    long lsn = isTemporary() ? 0 : HeadPointerLogRecord.
                        logHeadUpdate(session, headId, headInPage);
                    int newHeadInPage = headInPage + 19;
                    // The head page's lock is released before the extent is freed, so the tree
                    // updates run without holding the queue page.
                    Page.writeShort(headData, 34, newHeadInPage);
                    headPage.restampLsn(lsn);
                    release(headId);

                    // Entries whose count was zeroed by `reclaimPages` are skipped after the head
                    // moves past them.
                    if (numPages > 0)
                    {
                        freeExtentCoalesced(session, firstPage, numPages,
                            prevLSN, null);
                    }
                }
                else
                {
                    release(headId);
                    return allocLSN;
                }
            }
            else if (tailInPage + 19 > headData.length)
            {
                release(headId);

                headId = removeQueueHead(session, headId, prevLSN);
            }
            else
            {
                // The page is empty but still has room, so it is the tail page and the walk ends
                // with nothing pending.
                release(headId);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Logged form of moving a queue page's head offset to `headInPage`; the assertion at its start
     * rules it out for temporary segments.
     */
    public void advanceQueueHead(
        DbSession session,
        long headId,
        int headInPage,
        long prevLSN)
    {
        assert !isTemporary();

        acquireWrite(headId);
        PageBuffer headPage = getPageForWrite(headId);
        byte[] headData = headPage.getDataForUpdate();
        verifyQueuePage(headData, headId);
        long lsn = ListHeadLogRecord.createRecord(session, headId, headInPage,
            prevLSN);
        Page.writeShort(headData, 34, headInPage);
        headPage.restampLsn(lsn);
        release(headId);
    }

    public void redoAdvanceQueueHead(long lsn, long headId, int headInPage)
    {
        applyQueueHead(lsn, headId, headInPage, false);
    }

    public void undoAdvanceQueueHead(long lsn, long headId, int headInPage)
    {
        applyQueueHead(lsn, headId, headInPage, true);
    }

    /**
     * The record carries the offset before the advance, so redo writes it plus 19 and undo writes
     * it unchanged. Example: `headInPage` 64 gives 83 on redo and 64 on undo. Either way it
     * applies only when the record is newer than the page.
     */
    private void applyQueueHead(
        long lsn,
        long headId,
        int headInPage,
        boolean undo)
    {
        PageBuffer headPage = getPageAtLsn(headId, lsn);
        long pageLSN = headPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            byte[] headData = headPage.getDataForUpdate();
            verifyQueuePage(headData, headId);
            int newHeadInPage = undo ? headInPage : headInPage + 19;
            Page.writeShort(headData, 34, newHeadInPage);
            headPage.restampLsn(lsn);
        }
        release(headId);
    }

    /**
     * Unlinks the head queue page: the superblock head moves to the page's next link, and the tail
     * is cleared too when that link is 0, which empties the queue. The old page then goes onto the
     * allocation stack.
     */
    private long removeQueueHead(DbSession session, long headId, long prevLSN)
    {
        long superId = getSuperId();
        acquireWrite(superId);
        PageBuffer superPage = getPageForWrite(superId);
        byte[] superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        // The page being removed is expected to be the current queue head, as `findOldestAllocLsn`
        // found it there.
        assert headId == Page.readLong48(superData, 64);

        long nextHeadId = readNextQueueId(session, headId, superId);

        long lsn = isTemporary() ? 0 : HeadPageRecord.logHeadChange(session,
            superId, headId, nextHeadId);
        Page.writeLong48(superData, 64, nextHeadId);
        if (nextHeadId == 0)
        {
            assert headId == Page.readLong48(superData, 71);
            Page.writeLong48(superData, 71, 0);
        }
        superPage.restampLsn(lsn);
        release(superId);

        pushStackPage(session, headId, prevLSN);
        return nextHeadId;
    }

    /**
     * Reads a queue page's next link under a shared lock on that page.
     */
    private long readNextQueueId(DbSession session, long headId, long superId)
    {
        acquireRead(headId);
        byte[] headData = readPage(headId);
        verifyQueuePage(headData, headId);
        long nextHeadId = Page.readLong48(headData, 38);
        release(headId);
        return nextHeadId;
    }

    /**
     * Puts `headId` in front of the queue, linking it to the old head. If the queue was empty, the
     * page also becomes the tail. The head page is locked before the superblock, and both are
     * stamped with the one record's LSN.
     */
    public void pushQueueHead(DbSession session, long headId, long prevLSN)
    {
        assert !isTemporary();

        acquireWrite(headId);
        PageBuffer headPage = getPageForWrite(headId);
        byte[] headData = headPage.getDataForUpdate();
        verifyQueuePage(headData, headId);

        long superId = getSuperId();
        acquireWrite(superId);
        PageBuffer superPage = getPageForWrite(superId);
        byte[] superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        long nextHeadId = Page.readLong48(superData, 64);
        long lsn = HeadRecord.write(session, headId, nextHeadId, prevLSN);
        Page.writeLong48(superData, 64, headId);
        if (nextHeadId == 0)
        {
            assert Page.readLong48(superData, 71) == 0;
            Page.writeLong48(superData, 71, headId);
        }
        superPage.restampLsn(lsn);
        Page.writeLong48(headData, 38, nextHeadId);
        headPage.restampLsn(lsn);
        release(superId);
        release(headId);
    }

    /**
     * Replays a head removal on the superblock, clearing the tail as well when the new head is 0.
     */
    public void redoRemoveQueueHead(long lsn, long nextHeadId)
    {
        long superId = getSuperId();
        PageBuffer superPage = getPageAtLsn(superId, lsn);
        long pageLSN = superPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            byte[] superData = superPage.getDataForUpdate();
            verifySuperblock(superData);
            Page.writeLong48(superData, 64, nextHeadId);
            if (nextHeadId == 0)
            {
                Page.writeLong48(superData, 71, 0);
            }
            superPage.restampLsn(lsn);
        }
        release(superId);
    }

    /**
     * Hands the page back to the allocation stack.
     */
    public void returnPage(DbSession session, long pageid, long prevLSN)
    {
        pushStackPage(session, pageid, prevLSN);
    }

    /**
     * Replays `pushQueueHead`; the queue page and the superblock are each checked against their
     * own data LSN, because either one may have reached disk without the other.
     */
    public void redoPushQueueHead(long lsn, long headId, long nextHeadId)
    {
        PageBuffer headPage = getPageAtLsn(headId, lsn);
        long headPageLSN = headPage.getDataLsn();
        assert headPageLSN != 0;
        if (lsn > headPageLSN)
        {
            byte[] headData = headPage.getDataForUpdate();
            verifyQueuePage(headData, headId);
            Page.writeLong48(headData, 38, nextHeadId);
            headPage.restampLsn(lsn);
        }
        release(headId);

        long superId = getSuperId();
        PageBuffer superPage = getPageAtLsn(superId, lsn);
        long superPageLSN = superPage.getDataLsn();
        assert superPageLSN != 0;
        if (lsn > superPageLSN)
        {
            byte[] superData = superPage.getDataForUpdate();
            verifySuperblock(superData);
            Page.writeLong48(superData, 64, headId);
            if (nextHeadId == 0)
            {
                assert Page.readLong48(superData, 71) == 0;
                Page.writeLong48(superData, 71, headId);
            }
            superPage.restampLsn(lsn);
        }
        release(superId);
    }

    /**
     * Adds a free extent to both trees, merging it with free neighbours first. Bit 1 of
     * `attemptCoalesce` allows a merge with the extent just below, bit 2 with the one just above.
     * The asserts expect `insertExtent` to return an adjacent neighbour instead of inserting, and
     * null once it inserted.
     */
    private void freeExtentCoalesced(
        DbSession session,
        long firstPage,
        int numPages,
        long prevLSN,
        Extent undoExtent)
    {
        int attemptCoalesce = 3;
        while (true)
        {
            // Example: freeing 5 pages at 10 while 5..9 and 15..19 are free merges the lower
            // extent into 10 pages at 5, then the upper one into 15 pages at 5, which is inserted.
            Extent extent = new Extent(firstPage, numPages);
            Extent neighbour = blockTree.insertExtent(session, extent,
                session.getLastLsn(), attemptCoalesce);
            if (neighbour == null)
            {
                // Only the finished, merged extent reaches the logged size tree; `undoExtent` is
                // passed along with it.
                sizeTree.insertExtentWithUndo(session, extent, prevLSN,
                    undoExtent);
                return;
            }

            assert attemptCoalesce != 0;
            // A neighbour that cannot be taken out of the size tree is left in place, and its
            // side's bit is cleared so the next pass does not offer it again; the loop ends once
            // both bits are clear or no neighbour is returned.
            boolean removed = sizeTree.tryRemoveExtent(session, neighbour);

            long neighbourFirstPage = neighbour.getFirstPage();
            if (removed)
            {
                blockTree.removeExtent(session, neighbour);
                int neighbourNumPages = neighbour.getNumPages();

                if (neighbourFirstPage < firstPage)
                {
                    assert (attemptCoalesce & 1) != 0;
                    assert neighbourFirstPage + neighbourNumPages ==
                        firstPage;
                    firstPage = neighbourFirstPage;
                }
                else
                {
                    assert (attemptCoalesce & 2) != 0;
                    assert firstPage + numPages ==
                        neighbourFirstPage;
                }
                numPages += neighbourNumPages;
            }
            else if (neighbourFirstPage < firstPage)
            {
                attemptCoalesce &= ~1;
            }
            else
            {
                attemptCoalesce &= ~2;
            }
        }
    }

    /**
     * Takes an extent out of the size tree through `removeExtentOfSize` and removes it from the
     * block tree as well; returns null when none matches.
     */
    @Override
    public Extent reserveExtent(DbSession session, int desiredSize,
        int maxSize)
    {
        long prevLSN = session.getLastLsn();
        Extent extent = sizeTree.removeExtentOfSize(session, desiredSize,
            maxSize);
        if (extent == null)
        {
            return null;
        }
        blockTree.removeExtent(session, extent);

        long firstPage = extent.getFirstPage();
        // Pages beyond `maxSize` are freed again. Example: a 12-page extent at 100 with `maxSize`
        // 8 returns pages 100..107 and frees the 4 pages at 108, passing the trimmed extent as
        // `undoExtent`.
        int surplus = extent.getNumPages() - maxSize;
        if (surplus > 0)
        {
            extent = new Extent(firstPage, maxSize);
            freeExtentCoalesced(session, firstPage + maxSize, surplus, prevLSN,
                extent);
        }
        return extent;
    }

    /**
     * Frees the extent into the trees at once, merging with neighbours, without going through the
     * queue.
     */
    @Override
    public void freePages(
        DbSession session,
        long firstPage,
        int numPages,
        long prevLSN)
    {
        freeExtentCoalesced(session, firstPage, numPages, prevLSN, null);
    }

    /**
     * Queues the extent for later reuse. When there is no tail page, or the tail is full, a tail
     * page is added and the append is tried again.
     */
    @Override
    public void releasePages(DbSession session, long firstPage, int numPages)
    {
        while (true)
        {
            boolean succeeded = tryAddToTail(session, firstPage, numPages);
            if (succeeded)
            {
                return;
            }
            growExtentQueue(session);
        }
    }

    /**
     * Appends one 19-byte entry to the tail queue page, or returns false when the queue has no
     * tail or the tail lacks room. The superblock's shared lock is held until the tail's lock is
     * taken, so the tail cannot change between the read and the lock.
     */
    private boolean tryAddToTail(DbSession session, long firstPage,
        int numPages)
    {
        long superId = getSuperId();
        acquireRead(superId);
        byte[] superData = readPage(superId);
        verifySuperblock(superData);
        long tailId = Page.readLong48(superData, 71);
        if (tailId == 0)
        {
            release(superId);
            return false;
        }

        acquireWrite(tailId);
        release(superId);
        PageBuffer tailPage = getPageForWrite(tailId);
        byte[] tailData = tailPage.getDataForUpdate();
        verifyQueuePage(tailData, tailId);
        int tailInPage = Page.readUnsignedShort(tailData, 36);
        // An entry fits when it ends at or before the array end; example: with 100 bytes, tail 81
        // fits (100) and tail 82 does not (101).
        if (tailInPage + 19 <= tailData.length)
        {
            long allocLSN, lsn;
            if (isTemporary())
            {
                allocLSN = session.getCurrentTimeStamp();
                lsn = 0;
            }
            else
            {
                // Non-temporary entries are stamped with the session's oldest LSN;
                // `findOldestAllocLsn` frees the extent only after the server's oldest LSN has
                // passed that value.
                allocLSN = session.getOldestLsn();
                lsn = SegmentTailLogRecord.logTailRecord(session, tailId,
                    tailInPage, firstPage, numPages);
            }
            writeExtentEntry(tailData, tailInPage, allocLSN, firstPage,
                numPages);
            tailPage.restampLsn(lsn);
            markQueueDirty(allocLSN);
            release(tailId);
            return true;
        }
        release(tailId);
        return false;
    }

    /**
     * Records the first pending allocation LSN since the last refresh and asks the checkpoint
     * manager to process the segment; later calls leave a set value alone.
     */
    private synchronized void markQueueDirty(long allocLSN)
    {
        if (pendingLsn == 0)
        {
            pendingLsn = allocLSN;
            // During a refresh the enqueue is left to `finishQueueUpdate`, which sees this value.
            if (!queueUpdating)
            {
                getServer().getCheckpointManager().enqueue(this);
            }
        }
    }

    /**
     * Replays an append at the logged tail offset. The entry's allocation LSN comes from the
     * replaying session's `getOldestLsn`, as no such value is among the parameters.
     */
    public void redoAddToTail(
        DbSession session,
        long lsn,
        long allocId,
        int tailInPage,
        long firstPage,
        int numPages)
    {
        PageBuffer tailPage = getPageAtLsn(allocId, lsn);
        long pageLSN = tailPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            byte[] tailData = tailPage.getDataForUpdate();
            verifyQueuePage(tailData, allocId);
            long allocLSN = session.getOldestLsn();
            writeExtentEntry(tailData, tailInPage, allocLSN, firstPage,
                numPages);
            tailPage.restampLsn(lsn);
        }
        release(allocId);
    }

    /**
     * Entry layout: allocation LSN at +0, first page at +8, page count at +15. The page's tail
     * offset moves past the entry, so both the first write and its redo advance the tail.
     */
    private static void writeExtentEntry(
        byte[] tailData, int tailInPage, long allocLSN, long firstPage,
        int numPages)
    {
        Page.writeLong(tailData, tailInPage, allocLSN);
        Page.writeLong48(tailData, tailInPage + 8, firstPage);
        Page.writeInt(tailData, tailInPage + 15, numPages);
        Page.writeShort(tailData, 36, tailInPage + 19);
    }

    /**
     * Sets a queued entry's page count to zero while leaving the entry in place; queue walks then
     * report no pages for it, and `findOldestAllocLsn` skips it.
     */
    @Override
    public void reclaimPages(
        DbSession session,
        long tailId,
        int tailInPage,
        long prevLSN)
    {
        acquireWrite(tailId);
        PageBuffer tailPage = getPageForWrite(tailId);
        byte[] tailData = tailPage.getDataForUpdate();
        verifyQueuePage(tailData, tailId);
        long lsn = TailLogRecord.writeTailRecord(session, tailId, tailInPage,
            prevLSN);
        clearTailCount(tailData, tailInPage);
        tailPage.restampLsn(lsn);
        release(tailId);
    }

    public void redoRemoveTailEntry(long lsn, long tailId, int tailInPage)
    {
        PageBuffer tailPage = getPageAtLsn(tailId, lsn);
        long pageLSN = tailPage.getDataLsn();
        assert pageLSN != 0;
        if (lsn > pageLSN)
        {
            byte[] tailData = tailPage.getDataForUpdate();
            verifyQueuePage(tailData, tailId);
            clearTailCount(tailData, tailInPage);
            tailPage.restampLsn(lsn);
        }
        release(tailId);
    }

    /**
     * Only the 4-byte count at offset 15 is zeroed; the entry's LSN and first page remain.
     */
    private static void clearTailCount(byte[] tailData, int tailInPage)
    {
        Page.writeInt(tailData, tailInPage + 15, 0);
    }

    //////////////////////////////////////////////////////////////////////////
    // Tails:
    //////////////////////////////////////////////////////////////////////////

    private void growExtentQueue(DbSession session)
    {
        long prevLSN = session.getLastLsn();
        long newTailId = allocatePage(session);
        PageBuffer newTailPage = getNewPage(newTailId);
        byte[] newTailData = newTailPage.getDataForUpdate();
        long superId = getSuperId();
        initQueuePage(newTailData, superId);

        acquireWrite(superId);
        PageBuffer superPage = getPageForWrite(superId);
        byte[] superData = superPage.getDataForUpdate();
        verifySuperblock(superData);
        long oldTailId = Page.readLong48(superData, 71);
        PageBuffer oldTailPage;
        if (oldTailId == 0)
        {
            oldTailPage = null;
        }
        else
        {
            acquireWrite(oldTailId);
            oldTailPage = getPageForWrite(oldTailId);
            byte[] oldTailData = oldTailPage.getDataForUpdate();
            verifyQueuePage(oldTailData, oldTailId);
            int tailInPage = Page.readUnsignedShort(oldTailData, 36);
            if (tailInPage + 19 <= oldTailData.length)
            {
                release(superId);
                release(oldTailId);
                release(newTailId);
                pushStackPage(session, newTailId, prevLSN);
                return;
            }
        }
        // One record covers the superblock, the old tail's link and the new tail, and all three
        // pages are stamped with its LSN.
        long lsn = isTemporary() ? 0 : TailChangeRecord.logTailChange(
            session, newTailId, oldTailId, prevLSN);
        setQueueTail(superData, oldTailId, newTailId);
        superPage.restampLsn(lsn);
        release(superId);

        if (oldTailPage != null)
        {
            byte[] oldTailData = oldTailPage.getDataForUpdate();
            linkQueuePage(oldTailData, newTailId);
            oldTailPage.restampLsn(lsn);
            release(oldTailId);
        }

        newTailPage.restampLsn(lsn);
        release(newTailId);
    }

    /**
     * Replays a queue growth: the new tail is rewritten in full, while the old tail's link and the
     * superblock are changed only when older than the record.
     */
    public void redoGrowExtentQueue(
        long lsn,
        long newTailId,
        long oldTailId)
    {
        long superId = getSuperId();
        PageBuffer newTailPage = getPageForWriteAt(newTailId, lsn);
        byte[] newTailData = newTailPage.getDataForUpdate();
        initQueuePage(newTailData, superId);
        newTailPage.restampLsn(lsn);
        release(newTailId);

        if (oldTailId != 0)
        {
            PageBuffer oldTailPage = getPageAtLsn(oldTailId, lsn);
            long oldTailPageLSN = oldTailPage.getDataLsn();
            assert oldTailPageLSN != 0;
            if (lsn > oldTailPageLSN)
            {
                byte[] oldTailData = oldTailPage.getDataForUpdate();
                verifyQueuePage(oldTailData, oldTailId);
                linkQueuePage(oldTailData, newTailId);
                oldTailPage.restampLsn(lsn);
            }
            release(oldTailId);
        }

        PageBuffer superPage = getPageAtLsn(superId, lsn);
        long superPageLSN = superPage.getDataLsn();
        assert superPageLSN != 0;
        if (lsn > superPageLSN)
        {
            byte[] superData = superPage.getDataForUpdate();
            verifySuperblock(superData);
            setQueueTail(superData, oldTailId, newTailId);
            superPage.restampLsn(lsn);
        }
        release(superId);
    }

    /**
     * A fresh queue page has head and tail both at 45, the first byte after the header, which
     * means it holds no entries.
     */
    private static void initQueuePage(byte[] newTailData, long superId)
    {
        Page.writeLong48(newTailData, 19, superId);
        Page.writeLong(newTailData, 26, 8833748715045695396L);
        Page.writeShort(newTailData, 34, 45);
        Page.writeShort(newTailData, 36, 45);
        Page.writeLong48(newTailData, 38, 0);
    }

    private static void linkQueuePage(byte[] oldTailData, long newTailId)
    {
        Page.writeLong48(oldTailData, 38, newTailId);
    }

    /**
     * When the queue was empty, the new page becomes its head as well as its tail.
     */
    private static void setQueueTail(
        byte[] superData, long oldTailId, long newTailId)
    {
        if (oldTailId == 0)
        {
            Page.writeLong48(superData, 64, newTailId);
        }
        Page.writeLong48(superData, 71, newTailId);
    }

    /**
     * The exclusive superblock lock keeps other changes out while `flush` runs and is released
     * even if `flush` throws.
     */
    @Override
    public void doCommit(boolean redo)
    {
        long superId = getSuperId();
        acquireWrite(superId);
        try
        {
            flush(redo);
        }
        finally
        {
            release(superId);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Internal classes:
    //////////////////////////////////////////////////////////////////////////

    private final class AllocatedPageCounter
        implements Action
    {
        private long value;
        private boolean counting;

        public long countPages()
        {
            counting = true;
            // The block tree holds the same extents as the size tree, so its free pages are not
            // counted a second time.
            sizeTree.forEachPage(true, this);
            counting = false;
            blockTree.forEachPage(true, this);
            visitQueueChain(true, this);
            visitStackChain(true, this);
            return value;
        }

        public void onChainPage(long pageid)
        {
            ++value;
        }

        public void onFreePage(long pageid)
        {
            if (counting)
            {
                ++value;
            }
        }
    }

    @Override
    public long getAllocatedPages()
    {
        return new AllocatedPageCounter().countPages();
    }

    /**
     * Counts only the pages the size tree reports through `onFreePage`; chain pages are ignored.
     */
    private final class FreePageCounter
        implements Action
    {
        private long value;

        public long countPages()
        {
            sizeTree.forEachPage(false, this);
            return value;
        }

        public void onChainPage(long pageid)
        {

        }

        public void onFreePage(long pageid)
        {
            ++value;
        }
    }

    /**
     * @see Segment#getFreePages()
     */
    @Override
    public long getFreePages()
    {
        return new FreePageCounter().countPages();
    }

    /**
     * Base visitor for `markBits` that clears the bit of each structural page it visits;
     * subclasses decide what happens to free pages.
     */
    private abstract class Clearer
        implements Action
    {
        final BitSet bits;
        final int fileid;

        public Clearer(BitSet bits, int fileid)
        {
            this.bits = bits;
            this.fileid = fileid;
        }

        public final void onChainPage(long pageid)
        {
            clearPageBit(bits, fileid, pageid);
        }
    }

    /**
     * Clears the bit of every page this segment accounts for: size-tree extents and tree pages,
     * block-tree pages, queue pages with their listed extents, and stack pages. The size tree pass
     * has to run first, because the block tree's free pages are only asserted to be cleared
     * already.
     */
    @Override
    public void markBits(BitSet bits, int fileid)
    {
        Action extentClearer = new Clearer(bits, fileid)
        {
            public void onFreePage(long pageid)
            {
                clearPageBit(bits, fileid, pageid);
            }
        };
        sizeTree.forEachPage(false, extentClearer);

        blockTree.forEachPage(false, new Clearer(bits, fileid)
        {
            public void onFreePage(long pageid)
            {
                assert Server.getFileNumber(pageid) == fileid :
                    Long.toHexString(pageid);
                int bit = (int)DatabaseServer.getPageOffset(pageid);
                // Both trees hold the same extents, so a free page still set here would be an
                // extent missing from the size tree.
                assert bit >= 0 && !bits.get(bit) :
                    Long.toHexString(pageid);
            }
        });

        visitQueueChain(false, extentClearer);
        visitStackChain(false, extentClearer);
    }

    /**
     * Maps a page id to its bit through the page offset; the asserts require the page to lie in
     * `fileid` and its bit to be set, so a page reached twice fails.
     */
    private static void clearPageBit(BitSet bits, int fileid, long pageid)
    {
        assert Server.getFileNumber(pageid) == fileid :
            Long.toHexString(pageid);
        int bit = (int)DatabaseServer.getPageOffset(pageid);
        assert bit >= 0 && bits.get(bit) : Long.toHexString(pageid);
        bits.clear(bit);
    }

    /**
     * Walks the queue pages with lock coupling: the next page is locked before the previous one is
     * released. When `lockAlreadyHeld` is true, the caller owns the superblock lock and it is
     * never released here. Each page is reported through `onChainPage`, and each page of every
     * entry between head and tail through `onFreePage`.
     */
    private void visitQueueChain(boolean lockAlreadyHeld, Action action)
    {
        long superId = getSuperId();
        if (!lockAlreadyHeld)
        {
            acquireRead(superId);
        }
        byte[] superData = readPage(superId);
        verifySuperblock(superData);

        long prev = superId;
        for (long pageid = Page.readLong48(superData, 64);
             pageid != 0;
            )
        {
            acquireRead(pageid);
            if (!lockAlreadyHeld || prev != superId)
            {
                release(prev);
            }
            action.onChainPage(pageid);

            byte[] data = readPage(pageid);
            verifyQueuePage(data, pageid);

            int headInPage = Page.readUnsignedShort(data, 34);
            int tailInPage = Page.readUnsignedShort(data, 36);
            for (int offset = headInPage; offset < tailInPage; offset += 19)
            {
                long firstPage = Page.readLong48(data, offset + 8);
                int numPages = Page.readInt(data, offset + 15);
                for (int i = 0; i < numPages; ++i)
                {
                    action.onFreePage(firstPage + i);
                }
            }

            prev = pageid;
            pageid = Page.readLong48(data, 38);
        }

        // Releases the last page's lock, or the superblock lock if the queue was empty and this
        // method took it.
        if (!lockAlreadyHeld || prev != superId)
        {
            release(prev);
        }
    }

    /**
     * Walks the stack with the same lock coupling as `visitQueueChain`, reporting each stack page
     * through `onChainPage`; no free pages are reported.
     */
    private void visitStackChain(boolean lockAlreadyHeld, Action action)
    {
        long superId = getSuperId();

        if (!lockAlreadyHeld)
        {
            acquireRead(superId);
        }
        byte[] superData = readPage(superId);
        verifySuperblock(superData);

        long prev = superId;
        for (long pageid = Page.readLong48(superData, 57);
             pageid != 0;
            )
        {
            acquireRead(pageid);
            if (!lockAlreadyHeld || prev != superId)
            {
                release(prev);
            }
            action.onChainPage(pageid);

            byte[] data = readPage(pageid);
            verifyStackPage(data, pageid);

            prev = pageid;
            pageid = Page.readLong48(data, 34);
        }

        if (!lockAlreadyHeld || prev != superId)
        {
            release(prev);
        }
    }

    /**
     * Only removes this segment from the checkpoint manager's queue.
     */
    @Override
    public void defragment()
    {
        getServer().getCheckpointManager().dequeue(this);
    }

    /**
     * Log-record entry point: forwards the extent to `undoInsertExtent` of the tree chosen by
     * `isSizeTree`.
     */
    public void addTreeExtent(
        DbSession session,
        boolean isSizeTree,
        long firstPage,
        int numPages,
        long prevLSN)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.undoInsertExtent(session, new Extent(firstPage, numPages),
            prevLSN);
    }

    /**
     * Forwards to `redoLeafInsert` of the chosen tree, for the given leaf page and key.
     */
    public void redoAddTreeExtent(
        long lsn,
        long pageid,
        int key,
        boolean isSizeTree,
        long firstPage,
        int numPages)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoLeafInsert(lsn, pageid, key, firstPage, numPages);
    }

    /**
     * Forwards to `redoLeafDelete` of the chosen tree.
     */
    public void redoRemoveTreeKey(
        long lsn,
        long pageid,
        int key,
        boolean isSizeTree)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoLeafDelete(lsn, pageid, key);
    }

    /**
     * Forwards the extent to `undoRemoveExtent` of the chosen tree.
     */
    public void removeTreeExtent(
        DbSession session,
        boolean isSizeTree,
        long firstPage,
        int numPages,
        long prevLSN)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.undoRemoveExtent(session, new Extent(firstPage, numPages),
            prevLSN);
    }

    /**
     * Forwards to `undoLeafDelete` of the chosen tree with the extent's fields.
     */
    public void redoReplaceTreeExtent(
        long lsn,
        long pageid,
        int key,
        boolean isSizeTree,
        long firstPage,
        int numPages)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.undoLeafDelete(lsn, pageid, key, firstPage, numPages);
    }

    /**
     * Forwards to `redoGrowRoot` of the chosen tree with the old root and depth.
     */
    public void redoSplitTreeRoot(
        long lsn,
        long newPageId,
        long oldRoot,
        int oldDepth,
        boolean isSizeTree)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoGrowRoot(lsn, newPageId, oldRoot, oldDepth);
    }

    /**
     * Forwards every split field, including the new page content slice, to `redoSplitChild` of the
     * chosen tree.
     */
    public void redoSplitTreeNode(
        long lsn,
        long parent,
        long child,
        long newPageId,
        int parentKeynum,
        long splitExtentFirstPage,
        int splitExtentNumPages,
        int splitKey,
        boolean isSizeTree,
        byte[] newContent,
        int newDataOffset,
        int newDataLength)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoSplitChild(
            lsn,
            parent,
            child,
            newPageId,
            parentKeynum,
            splitExtentFirstPage,
            splitExtentNumPages,
            splitKey,
            newContent,
            newDataOffset,
            newDataLength);
    }

    /**
     * Forwards to `redoRemoveParentKey` of the chosen tree.
     */
    public void redoRemoveChild(
        long lsn,
        long parent,
        int parentKeynum,
        boolean isSizeTree)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoRemoveParentKey(lsn, parent, parentKeynum);
    }

    /**
     * Forwards to `undoShrinkRoot` of the chosen tree.
     */
    public void undoCreateTree(DbSession session, boolean isSizeTree, long pageId, long prevLSN)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.undoShrinkRoot(session, pageId, prevLSN);
    }

    /**
     * Forwards to `redoShrinkRoot` of the chosen tree.
     */
    public void redoFinalizeTree(long lsn, boolean isSizeTree)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoShrinkRoot(lsn);
    }

    /**
     * Forwards to `redoLeafRemove` of the chosen tree.
     */
    public void redoChangeTreeKey(
        long lsn,
        long pageid,
        int key,
        boolean isSizeTree)
    {
        ExtentTree tree = selectTree(isSizeTree);
        tree.redoLeafRemove(lsn, pageid, key);
    }

    /**
     * Logged records name the tree by a boolean, true for the size tree and false for the block
     * tree.
     */
    private ExtentTree selectTree(boolean isSizeTree)
    {
        return isSizeTree ? sizeTree : (ExtentTree)blockTree;
    }

    /**
     * Tree of free extents ordered by page count, then by first page; it writes log records, and
     * its root and depth sit at superblock offsets 86 and 93.
     */
    private static final class SizeTree
        extends ExtentTree
    {
        private SizeTree(ExtentTreeSegment segment)
        {
            super(segment);
        }

        @Override
        public boolean isLogged()
        {
            return true;
        }

        @Override
        public long getRootPageId(byte[] superData)
        {
            return Page.readLong48(superData, 86);
        }

        @Override
        public void setRootPageId(byte[] superData, long root)
        {
            Page.writeLong48(superData, 86, root);
        }

        @Override
        public int getDepth(byte[] superData)
        {
            return Page.readUnsignedByte(superData, 93);
        }

        @Override
        public void setDepth(byte[] superData, int depth)
        {
            Page.writeByte(superData, 93, depth);
        }

        @Override
        public long getLeafMagic()
        {
            return -5796546006026900790L;
        }

        @Override
        public long getNodeMagic()
        {
            return 6705666757025182668L;
        }

        /**
         * Example: 5 pages at 100 against 5 pages at 200 gives -1, while 6 pages at 10 against 5
         * pages at 200 gives 1, because size is compared first.
         */
        @Override
        public int compareExtent(
            Extent extent, long firstPage, int numPages)
        {
            int extentNumPages = extent.getNumPages();
            if (extentNumPages == numPages)
            {
                long extentFirstPage = extent.getFirstPage();
                if (extentFirstPage == firstPage)
                {
                    return 0;
                }
                else
                {
                    return extentFirstPage < firstPage ? -1 : 1;
                }
            }
            return extentNumPages < numPages ? -1 : 1;
        }
    }

    /**
     * Tree of the same free extents ordered by first page, then by page count; it writes no log
     * records, and its root and depth sit at offsets 78 and 85.
     */
    private static final class BlockTree
        extends ExtentTree
    {
        private BlockTree(ExtentTreeSegment segment)
        {
            super(segment);
        }

        @Override
        public boolean isLogged()
        {
            return false;
        }

        @Override
        public long getRootPageId(byte[] superData)
        {
            return Page.readLong48(superData, 78);
        }

        @Override
        public void setRootPageId(byte[] superData, long root)
        {
            Page.writeLong48(superData, 78, root);
        }

        @Override
        public int getDepth(byte[] superData)
        {
            return Page.readUnsignedByte(superData, 85);
        }

        @Override
        public void setDepth(byte[] superData, int depth)
        {
            Page.writeByte(superData, 85, depth);
        }

        @Override
        public long getLeafMagic()
        {
            return -6146148833597510163L;
        }

        @Override
        public long getNodeMagic()
        {
            return 4090564158926354298L;
        }

        /**
         * Example: 3 pages at 100 against 8 pages at 50 gives 1 because the first page decides;
         * two extents at 100 are then ordered by size.
         */
        @Override
        public int compareExtent(
            Extent extent, long firstPage, int numPages)
        {
            long extentFirstPage = extent.getFirstPage();
            if (extentFirstPage == firstPage)
            {
                int extentNumPages = extent.getNumPages();
                if (extentNumPages == numPages)
                {
                    return 0;
                }
                else
                {
                    return extentNumPages < numPages ? -1 : 1;
                }
            }
            return extentFirstPage < firstPage ? -1 : 1;
        }
    }

    /**
     * Visitor for page walks: `onChainPage` receives each structural page, and `onFreePage`
     * receives each page inside a free or queued extent.
     */
    interface Action
    {
        void onChainPage(long pageid);

        void onFreePage(long pageid);
    }
}
