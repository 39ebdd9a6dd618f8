package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BufferManager.
 */
public final class BufferPool {
    private static final Logger log = Logger.getLogger(BufferPool.class.getName());
    private final Server server;
    private final PageCache cache;

    private final int hashSize;
    private final PageBuffer[] buckets;

    /*
     * Besides the hash buckets, two lists of pages are maintained.
     *
     * The first list is the "redo" list. The list is ordered by increasing
     * redo LSN, with the oldest at the head (firstPage) of the list.
     *
     * The second list is the queue of pages that are to be written;
     * the Flusher takes the pages from it.
     */
    private PageBuffer firstPage; // a page with lowest redo LSN
    private PageBuffer lastPage; // a page with highest redo LSN so far

    private final TupleQueue writeQueue = new TupleQueue();
    private boolean diskWritesSuspended;

    private Flusher flusher;

    @Metric(name="cache pages loaded", index=0)
    private long pagesLoaded;
    @Metric(name="cache pages created", index=1)
    private long pagesCreated;
    @Metric(name="cache pages copied", index=2)
    private long pagesCopied;

    public BufferPool(Server server, PageCache cache ) {
        this.server = server;
        this.cache=cache;
        this.hashSize = cache.getCachePages();

        buckets = new PageBuffer[hashSize];
    }

    public void startFlusher(DatabaseServer localServer) {
        this.flusher = new Flusher(localServer);
        flusher.start();
    }

    /**
     * Pages are flushed while the flusher still runs. flushAll throws if there is no live flusher
     * and unloaded pages are still below the limit. After the join, waiters on the cache are woken
     * so none stays blocked on a thread that has ended.
     */
    public void shutdown() {
        flushAll();
        if (flusher != null) {
            flusher.terminate();
            flusher.join();
            synchronized (cache)

            {
                cache.notifyAll(); // wake up waiting threads
            }

        }
        assert firstPage == null;
        assert lastPage == null;
        discardOwnedPages();
    }

    /**
     * Unlike shutdown, this neither flushes nor waits for the flusher thread.
     */
    public void abort() {
        if (flusher != null)
            flusher.terminate();

        discardOwnedPages();
    }


    private int getPageSize() {
        return server.getPageSize();
    }

    public int getCachePages() {
        return cache.getCachePages();
    }

    public boolean isLocked() {
        return Thread.holdsLock(cache);
    }

    /**
     * The sign bit is masked so the remainder is never negative. With hashSize 1000, pageid -1
     * becomes 9223372036854775807 and lands in bucket 807.
     */
    private int hash(long pageid) {
        return (int)((pageid & 0x7FFFFFFFFFFFFFFFL) % hashSize);
    }

    private PageBuffer findPage(long pageid, int hash) {
        for (PageBuffer p = buckets[hash]; p != null; p = p.getLinkA())
            if (p.getPageId() == pageid)
                return p;

        return null;
    }

    /**
     * Prepends to the bucket chain through linkA. The page must not already be indexed.
     */
    private void insertPage(long pageid, PageBuffer pageImpl, int hash) {
        assert Thread.holdsLock(cache);
        assert findPage(pageid, hash) == null;

        pageImpl.setLinkA(buckets[hash]);
        buckets[hash] = pageImpl;
    }

    /**
     * Unlinks by identity. If the page is not in its bucket nothing changes. Its link is cleared
     * so a later insertPage starts a fresh chain entry.
     */
    public void removePage(PageBuffer pageImpl) {
        assert Thread.holdsLock(cache);

        long id = pageImpl.getPageId();
        int hash = hash(id);

        PageBuffer p = null;
        PageBuffer q = buckets[hash];

        while (q != null) {
            PageBuffer r = q.getLinkA();
            if (q == pageImpl) {
                if (p == null)
                    buckets[hash] = r;
                else
                    p.setLinkA(r);

                q.setLinkA(null);
                return;
            }
            p = q;
            q = r;
        }
    }

    /**
     * Wait on the page cache for the flusher, unless there is no flusher
     * or it reports pending work.
     * @return true if a wait took place
     */
    private boolean awaitFlusher() {
        // A false result makes the callers' wait loops stop.
        if (flusher == null || Flusher.hasPendingWork(flusher)) {
            return false;
        }
        if (flusher.isTerminated())
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "buffer flusher terminated");

        try {
            cache.wait();
            return true;
        } catch (InterruptedException e) {
            // Restore the interrupt for later
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * Wait for the flusher while the page cache asks for balancing,
     * unless disk writes are suspended.
     */
    private void awaitCapacity() {
        synchronized (cache) {
            // While writes are suspended the flusher cannot drain pages, so waiting would not end.
            // The thread returns instead.
            while (cache.balance()) {
                if (diskWritesSuspended)
                    return;

                if (!awaitFlusher())
                    return;
            }

        }
    }

    /**
     * Insert page into the redo-LSN list, at the position given by its redo LSN.
     * Requires:
     *  - the page pageImpl is not yet in the list.
     */
    private void insertIntoRedoList(PageBuffer pageImpl)

    {
        assert Thread.holdsLock(cache);

        long redoLSN = pageImpl.getPageLsn();
        assert redoLSN != 0; // would be illegal for redo LSN

        // linkE points towards lower LSNs and linkD towards higher ones. The list is empty exactly
        // when lastPage is null.
        if (lastPage == null) {
            firstPage = pageImpl;
            lastPage = pageImpl;
        } else {
            // Pages may arrive out of LSN order, hence find the correct place.
            if (lastPage.getPageLsn() > redoLSN) {
                // search backwards from the end of the list
                PageBuffer precessor = lastPage, successor;
                // Example: with LSNs 10, 20, 30 and a new page at 15, the walk stops with
                // precessor 10 and successor 20. A page whose LSN equals an existing one goes
                // after it.
                do {
                    successor = precessor;
                    precessor = successor.getLinkE();
                } while (precessor != null && precessor.getPageLsn() > redoLSN);

                pageImpl.setLinkE(precessor);
                pageImpl.setLinkD(successor);
                successor.setLinkE(pageImpl);
                if (precessor == null) {
                    assert firstPage == successor;
                    firstPage = pageImpl;
                } else {
                    precessor.setLinkD(pageImpl);
                }
            } else {
                // LSNs not below the tail's are appended in constant time.
                pageImpl.setLinkE(lastPage);
                lastPage.setLinkD(pageImpl);
                lastPage = pageImpl;
            }

        }
    }

    /**
     * Remove the page from the redo-LSN list.
     * Requires:
     *  - the pageImpl is in the redo list.
     */
    private void removeFromRedoList(PageBuffer pageImpl) {
        assert Thread.holdsLock(cache);

        PageBuffer prev = pageImpl.getLinkE();
        PageBuffer next = pageImpl.getLinkD();

        // The neighbours are saved first, because clearing the links would otherwise lose them.
        pageImpl.setLinkE(null);
        pageImpl.setLinkD(null);

        if (prev == null) {
            assert firstPage == pageImpl;
            firstPage = next;
        } else {
            prev.setLinkD(next);
        }

        if (next == null) {
            assert lastPage == pageImpl;
            lastPage = prev;
        } else {
            next.setLinkE(prev);
        }
    }

    /**
     * Remove oldpage from the redolist and replace it with newpage
     * (without having to adjust the sequence).
     */
    private void replaceInRedoList(PageBuffer oldpage, PageBuffer newpage) {
        assert Thread.holdsLock(cache);

        PageBuffer prev = oldpage.getLinkE();
        PageBuffer next = oldpage.getLinkD();

        oldpage.setLinkE(null);
        oldpage.setLinkD(null);

        // The new page must carry the same LSN as the old one, or the list order breaks.
        newpage.setLinkE(prev);
        newpage.setLinkD(next);

        if (prev == null) {
            assert firstPage == oldpage;
            firstPage = newpage;
        } else {
            prev.setLinkD(newpage);
        }
        if (next == null) {
            assert lastPage == oldpage;
            lastPage = newpage;
        } else {
            next.setLinkE(newpage);
        }
    }


    /**
     * Enqueue pages having a redo LSN below the given LSN for writing.
     */
    public void queueOldPages(long limit) {
        synchronized (cache) {
            // The list is sorted by LSN, so the scan stops at the first page at or above the
            // limit. Pinned and loaded pages stay out of the write queue.
            for (PageBuffer p = firstPage; p != null; p = p.getLinkD()) {
                if (p.getPageLsn() >= limit)
                    break;

                if (!p.isPinned() && !p.isLoaded())
                    enqueueForWrite(p);
            }

        }
    }

    /**
     * Find a cached page with a specific PageID.
     * Returns null if not in cache.
     */
    public PageBuffer lookupPage(long pageid) {
        return findPage(pageid, hash(pageid));
    }

    /**
     * Get a cached page or read it from disk.
     */
    public PageBuffer getPage(DatabaseServer localServer, long pageid) {
        int hash = hash(pageid);
        PageBuffer pageImpl = findPage(pageid, hash);

        if (pageImpl == null) {
            // do the necessary allocation outside the synchronized block
            PageBuffer extra = PageBuffer.create(pageid, getPageSize(), this);

            pagesLoaded++;

            synchronized (cache)

            {
                // The lookup is repeated under the lock because another thread may have inserted
                // the page since the first check. In that case extra is dropped.
                pageImpl = findPage(pageid, hash);
                if (pageImpl == null) {
                    pageImpl = extra;
                    insertPage(pageid, pageImpl, hash);
                    cache.addFresh(pageImpl);
                }
            }

            awaitCapacity(); // in case this took us beyond the watermark
        }

        // Loading happens outside the cache monitor.
        pageImpl.ensureLoaded(localServer);
        return pageImpl;
    }

    /**
     * Create a new page with specified PageID.
     * Allocates a new cached page object, formatted or
     * with the content of the given page.
     */
    private PageBuffer createPage(long pageid, Page page) {
        PageBuffer newpage = page == null ?
                PageBuffer.createFormatted(pageid, getPageSize(), this)
                : PageBuffer.createWithContent(pageid, getPageSize(), this, page);

        synchronized (cache) {
            // Only copies with content wait for suspended writes to resume. Formatted pages go
            // straight in.
            if (page != null)
                awaitWritesResumed();
            cache.addFresh(newpage);
        }

        awaitCapacity(); // in case this took us beyond the watermark
        return newpage;
    }

    /**
     * Create a new page with specified PageID.
     */
    public PageBuffer createNewPage(long pageid, Page page) {
        PageBuffer newpage = createPage(pageid, page);
        pagesCreated++;
        return newpage;
    }

    /**
     * Create a new page with specified PageID and copy the data
     * of an existing page into it, except for the page header.
     */
    public PageBuffer copyPage(long pageid, PageBuffer oldpage, Page page) {
        PageBuffer newpage = createPage(pageid, page);
        pagesCopied++;

        // copy everything except the first 19 header bytes from the old page
        byte[] olddata = oldpage.getDataForUpdate();
        byte[] newdata = newpage.getDataForUpdate();
        int skip = 19;
        // Both pages must be the same page size, since the length is taken from the old page.
        System.arraycopy(olddata, skip, newdata, skip, olddata.length - skip);
        return newpage;
    }

    /**
     * Assign a redo LSN to the page and insert it into the redo list.
     *
     * @param localServer LocalServer context
     * @param redoLSN     LSN for redo update if there is one, or 0.
     */
    private void markRedoLsn(DatabaseServer localServer, PageBuffer pageImpl, long redoLSN)

    {
        assert Thread.holdsLock(cache);

        // An LSN of 0 means none was given, so the log's current LSN is used. insertIntoRedoList
        // asserts the result is non-zero.
        if (redoLSN == 0) {
            redoLSN = localServer.getLogManager().getCurrentLsn();
        }
        pageImpl.setPageLsn(redoLSN);
        insertIntoRedoList(pageImpl);
    }

    /**
     * Fetch a page for updating from a specified LocalServer context.
     * Does not acquire a lock -- or logs.
     * The caller will do that at its own discretion.
     */
    public PageBuffer fetchPageWithRedo(DatabaseServer localServer, long pageid, long redoLSN) {
        int hash = hash(pageid);

        PageBuffer pageImpl;
        boolean added = false;

        synchronized (cache) {
            awaitWritesResumed();
            pageImpl = findPage(pageid, hash);
            if (pageImpl == null) {
                pageImpl = PageBuffer.create(pageid, getPageSize(), this);
                pagesLoaded++;
                insertPage(pageid, pageImpl, hash);
                cache.addFresh(pageImpl);
                // added is true only if the cache gained a page, so capacity is checked only when
                // it could have grown.
                added = true;
            } else if (cache.rejuvenateIfWashed(pageImpl)) {
                added = true;
            }

            pageImpl.markUpdated(true);

            // a page without redo LSN gets one now
            if (pageImpl.getPageLsn() == 0) {
                markRedoLsn(localServer, pageImpl, redoLSN);
            }
        }
        if (added) {
            awaitCapacity(); // in case this took us beyond the watermark
        }

        pageImpl.ensureLoaded(localServer);
        return pageImpl;
    }

    /**
     * Fetch a page for updating from a specified LocalServer context.
     * Does not acquire a lock -- or logs.
     * The caller will do that at its own discretion.
     */
    public PageBuffer fetchPage(DatabaseServer localServer, long pageid) {
        return fetchPageWithRedo(localServer, pageid, 0);
    }

    /**
     * Fetch a page for logged updating from a specified LocalServer context.
     * Acquires an exclusive lock before the page is retrieved.
     *
     * @param localServer LocalServer context
     * @param pageid      page ID to be delivered
     * @param redoLSN     LSN of the redo update if there is one, else 0.
     */
    public PageBuffer fetchLoggedPage(DatabaseServer localServer, long pageid,
                                 long redoLSN) {
        // The page lock is taken before the page is fetched.
        localServer.getResourceRegistry().acquireExclusive(pageid);
        return fetchPageWithRedo(localServer, pageid, redoLSN);
    }

    /**
     * Fetch a page for logged updating without a given redo LSN.
     */
    public PageBuffer fetchPageForUpdate(DatabaseServer localServer, long pageid) {
        return fetchLoggedPage(localServer, pageid, 0);
    }


    /**
     * Remove a page from the hash buckets and clear its redo LSN.
     * The page is released from the cache if it has no content or if forced.
     * Returns the former redo LSN.
     */
    private long evictPage(PageBuffer oldpage, boolean force
    ) {
        // The page is removed from the hash but stays in the redo list. Callers unlink it or hand
        // its slot to a successor.
        assert Thread.holdsLock(cache);
        assert !oldpage.isLoaded();

        removePage(oldpage);

        long oldRedoLSN = oldpage.clearDirtyLsn();

        if (oldpage.isContentless() || force) {
            cache.releasePage(oldpage);
        }

        return oldRedoLSN;
    }

    /**
     * Replace a page from the cache, discarding old version but taking over
     * its redo-LSN in the redo list if it has one.
     */
    private PageBuffer replacePage(DatabaseServer localServer, long pageid,
                              long logRedoLSN,
                              boolean update
    ) {
        PageBuffer pageImpl = PageBuffer.createFormatted(pageid, getPageSize(), this);
        pagesCreated++;

        // The page lock is taken before entering the cache monitor, so waiting for it never holds
        // that monitor.
        localServer.getResourceRegistry().acquireExclusive(pageid);
        pageImpl.markUpdated(update);

        int hash = hash(pageid);
        synchronized (cache) {
            awaitWritesResumed();
            PageBuffer oldpage = findPage(pageid, hash);
            long oldRedoLSN;
            // The assignment runs only for an existing old page. If that page had no redo LSN, the
            // new page gets a fresh one. Otherwise it inherits the old LSN and list slot, which
            // keeps the list order.
            if (oldpage == null || (oldRedoLSN = evictPage(oldpage, false)) == 0) {
                markRedoLsn(localServer, pageImpl, logRedoLSN);
            } else {
                pageImpl.setPageLsn(oldRedoLSN);
                replaceInRedoList(oldpage, pageImpl);
            }
            insertPage(pageid, pageImpl, hash);
            cache.addFresh(pageImpl);
        }

        awaitCapacity(); // in case this took us beyond the watermark
        return pageImpl;
    }

    /**
     * Create a fresh page.
     * If an older version has a redo LSN, that one is taken over;
     * otherwise the given log redo LSN is used.
     *
     * @param logRedoLSN  Log LSN, if there is one already, or 0.
     */
    public PageBuffer getNewPage(DatabaseServer localServer, long pageid,
                            long logRedoLSN) {
        return replacePage(localServer, pageid, logRedoLSN, false);
    }

    /**
     * Create a fresh page with the given update flag.
     */
    public PageBuffer getPageWithUpdate(
            DatabaseServer localServer, long pageid, boolean update) {
        return replacePage(localServer, pageid, 0, update);
    }

    /**
     * Create a fresh page.
     * Takes possession of any prior version in cache.
     */
    public PageBuffer getFreshPage(DatabaseServer localServer, long pageid) {
        return replacePage(localServer, pageid, 0, false);
    }


    /**
     * Release a page held by a session.
     */
    public void releasePage(BaseSession session, PageBuffer pageImpl) {
        cache.forget(session, pageImpl);
    }

    /**
     * Assign a redo LSN to the page and insert it into the redo list.
     */
    public void markPageDirty(DbSession session, PageBuffer pageImpl, long redoLSN)

    {
        synchronized (cache) {
            markRedoLsn(session.getKernel(), pageImpl, redoLSN);
        }
    }

    public void putPage(DbSession session, long pageid, PageBuffer newpage, boolean hasUndoRecord)

    {
        int hash = hash(pageid);

        synchronized (cache)

        {
            newpage.markDirty(hasUndoRecord);

            PageBuffer oldpage = findPage(pageid, hash);
            long redoLSN;
            if (oldpage != null && (redoLSN = evictPage(oldpage, false)) != 0) {
                // the new page takes over the redo LSN and list position of the old page
                if (newpage.getPageLsn() != 0)
                    removeFromRedoList(newpage);
                newpage.setPageLsn(redoLSN);
                replaceInRedoList(oldpage, newpage);
            }
            insertPage(pageid, newpage, hash);
            // Pinned pages are recorded with the session that put them.
            if (newpage.isPinned())
                session.addPendingPage(newpage);

            cache.reclassify(newpage);
        }
    }

    /**
     * Replace the cached version of a page with the given page.
     */
    public void setPage(long pageid, PageBuffer pageImpl) {
        int hash = hash(pageid);

        synchronized (cache) {
            PageBuffer curPageImpl = findPage(pageid, hash);
            if (curPageImpl != null) {
                // The replaced page leaves the hash and is discarded as clean. Its redo list links
                // are not touched here.
                removePage(curPageImpl);
                cache.discardClean(curPageImpl);
            }
            if (!pageImpl.isDeallocated())  // deallocated pages are not put into the index
                insertPage(pageid, pageImpl, hash);
        }
    }

    /**
     * Unfix a page; if it was written, it leaves the redo list.
     * Afterwards it becomes eligible for replacement.
     */
    public void unfixPage(PageBuffer pageImpl, boolean written)

    {
        synchronized (cache) {
            if (written) {
                // A written page leaves the redo list. In every case it leaves the write queue and
                // is unpinned.
                long redoLSN = pageImpl.clearDirtyLsn();
                if (redoLSN != 0) {
                    removeFromRedoList(pageImpl);
                }
            }
            writeQueue.remove(pageImpl);
            cache.unpin(pageImpl); // make eligible for replacement.
        }
    }

    /**
     * Find the minimum redo point among pages in buffer pool cache.
     * The redo list is kept in an order that makes this cheap.
     */
    public long getOldestRedoLsn()

    {
        synchronized (cache) {
            if (firstPage == null)
                return Long.MAX_VALUE;

            return firstPage.getPageLsn();
        }
    }

    private void flushPage(PageBuffer pageImpl) {
        // Forced eviction releases the page from the cache even when it has content.
        long redoLSN = evictPage(pageImpl, true);
        if (redoLSN != 0)
            removeFromRedoList(pageImpl);
    }

    /**
     * Evict all pages of the given file from this buffer pool
     * and wait for the flusher.
     */
    public void flushFile(int fileid) {
        synchronized (cache) {
            for (PageBuffer pageImpl : cache.iterator()) {
                if (pageImpl.getBufferPool() == this && Server.getFileNumber(pageImpl.getPageId()) == fileid
                        && !pageImpl.isLoaded())
                    flushPage(pageImpl);
            }

            while (awaitFlusher()) ;
        }
    }

    /**
     * Discard all pages of this buffer pool.
     * Shutdown/Abort clean-up.
     */
    private void discardOwnedPages() {
        synchronized (cache) {
            for (PageBuffer pageImpl : cache.iterator()) {
                if (pageImpl.getBufferPool() == this) {
                    if (pageImpl.isLoaded()) {
                        // Loaded pages are released on behalf of the session holding their latch.
                        // Other pages are evicted.
                        BaseSession session = pageImpl.getOwnLatch();
                        releasePage(session, pageImpl);
                    } else {
                        flushPage(pageImpl);
                    }
                }
            }
        }
    }

    /**
     * Queue all pages in the redo list for writing and wait for the
     * flusher to empty the queue.
     */
    private void flushAll() {
        // Long.MAX_VALUE makes every page in the redo list qualify.
        flushUntil(Long.MAX_VALUE);
    }

    public void enqueueForWrite(PageBuffer pageImpl) {
        assert Thread.holdsLock(cache);
        assert !pageImpl.isLoaded();
        writeQueue.append(pageImpl);
    }

    public void flushUntil(long systemRedoLSN)

    {
        boolean interrupted = false;

        synchronized (cache) {
            while (true) {
                // put all older pages into queue again
                boolean addedSome = false;
                for (PageBuffer p = firstPage; p != null; p = p.getLinkD()) {
                    if (p.getPageLsn() >= systemRedoLSN)
                        break;

                    // Pinned pages are not queued but still count as work, so the loop keeps
                    // waiting until they leave the redo list.
                    if (!p.isLoaded()) {
                        addedSome = true;

                        if (!p.isPinned())
                            enqueueForWrite(p);
                    }
                }

                // The scan repeats after each drained queue and ends only when no unloaded page
                // remains below the limit.
                if (!addedSome)
                    break; // everything seems to be flushed to disk

                while (true) {
                    // some pages were added, let's wait for the flusher
                    if (flusher == null || flusher.isTerminated()) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "buffer flusher terminated");
                    }
                    try {
                        cache.wait();
                    } catch (InterruptedException ie) {
                        // The interrupt is remembered and waiting continues. The flag is restored
                        // once the flush completes.
                        interrupted = true;
                    }

                    // Waiting continues until the write queue is empty, then the redo list is
                    // scanned again.
                    if (!writeQueue.isEmpty())
                        continue;

                    break;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }


    /**
     * Flusher main loop
     */
    private final class Flusher implements Runnable {
        private final DatabaseServer localServer;
        private final Thread thread;

        public Flusher(DatabaseServer ls) {
            this.localServer = ls;
            this.thread = localServer.newThread(this, "buffer flusher");
        }

        public void start() {
            thread.start();
        }

        public void run() {
            try {
                while (true) {
                    PageBuffer pageImpl = BufferPool.getWriteQueue(BufferPool.this).awaitHead();

                    // A null head signals termination of the queue.
                    if (pageImpl == null)
                        return;

                    pageImpl.flush(localServer);
                }
            } catch (InterruptedException e) {
                getLogger().log(Level.WARNING, "Flusher interrupted", e);
            } catch (RuntimeException rte) {
                getLogger().log(Level.SEVERE, "RuntimeException in flusher", rte);
                throw rte;
            } catch (Error err) {
                getLogger().log(Level.SEVERE, "Error in flusher", err);
                throw err;
            } finally {
                // Always marks the queue terminated and wakes waiters on the cache, so flushUntil
                // and awaitFlusher see isTerminated instead of waiting forever.
                try {
                    terminate();
                    synchronized (getPageCache(BufferPool.this)) {
                        getPageCache(BufferPool.this).notifyAll();
                    }
                } catch (Throwable t) {
                    getLogger().log(Level.WARNING, "Exception in flusher cleanup", t);
                }
            }
        }

        /**
         * Asks the write queue whether there is work for this flusher.
         */
        private boolean tryFlushNext()
        {
            return getWriteQueue(BufferPool.this).checkAll(localServer);
        }

        /**
         * Terminate the flusher process.
         */
        public void terminate() {
            BufferPool.getWriteQueue(BufferPool.this).terminate();
        }

        public boolean isTerminated() {
            // Counts as terminated once the thread has ended, even if the queue was never told.
            return !thread.isAlive() || BufferPool.getWriteQueue(BufferPool.this).isTerminated();
        }

        public void join() {
            boolean interrupted = false;
            // Retries the join until the thread has ended. An interrupt is restored afterwards.
            while (true) {
                try {
                    thread.join();
                    break;
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }

        public static boolean hasPendingWork(Flusher flusher) {
            return flusher.tryFlushNext();
        }
    }

    private void awaitWritesResumed() {
        assert Thread.holdsLock(cache);

        boolean interrupted = false;
        // Interrupts do not end the wait. They are restored after writes resume.
        while (diskWritesSuspended) {
            try {
                cache.wait();
            } catch (InterruptedException ie) {
                interrupted = true;
            }
        }

        if (interrupted)
            Thread.currentThread().interrupt();
    }


    public void suspendDiskWrites(boolean flushCache)
    {
        // Flushing happens before the flag is set and the queue is paused, because afterwards the
        // flusher cannot drain pages. A second call throws only after this flush.
        if (flushCache)
            flushAll(); // this way we are sure that all pages flushed

        synchronized (cache) {
            if (diskWritesSuspended) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Disk writes are already suspended");
            }
            diskWritesSuspended = true;
            // Threads waiting in awaitCapacity wake, see the flag, and return.
            cache.notifyAll(); // wake up waiting threads
        }

        if (flusher != null)
            writeQueue.pauseDiskWrites();
    }

    public void resumeDiskWrites()
    {
        // The queue resumes before the flag is cleared. The call does not check that writes were
        // suspended.
        if (flusher != null)
            writeQueue.resumeDiskWrites();

        synchronized (cache) {
            diskWritesSuspended = false;
            cache.notifyAll(); // wake up threads waiting for resumed writes
        }

    }

    public static TupleQueue getWriteQueue(BufferPool pool) {
        return pool.writeQueue;
    }

    public static Logger getLogger() {
        return log;
    }

    public static PageCache getPageCache(BufferPool pool) {
        return pool.cache;
    }

}
