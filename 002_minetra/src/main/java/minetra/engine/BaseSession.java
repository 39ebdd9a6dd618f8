/*
 * Base class for one database session. It tracks the thread that owns the session, the connection
 * (database page, user id, group ids), the transaction state (timestamp, rollback counter,
 * read-only flag) and a per-session page cache held through weak references. getPage and
 * createPage go through that cache, and createPage also goes through the buffer pool. Buffers
 * queued by addPendingPage are written by flushPendingPages, and the pending list is asserted
 * empty after checkpointPages and rollbackPages. Commit, checkpoint and rollback all run the same
 * steps in the same order: SessionLocal values, page locks, page write-back or eviction, clearing
 * the cache, then the subclass hook. Subclasses supply the kernel, id allocation, page I/O and
 * authentication.
 */
package minetra.engine;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import javax.security.auth.callback.CallbackHandler;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public abstract class BaseSession implements MinetraSessionIf {

    /**
     * Thread that owns the session. It starts as the constructing thread and is null after leave.
     * checkJoined compares it with the current thread, so most operations must run on this thread.
     */
    private Thread joinedThread;

    /**
     * Bucket array indexed by the low bits of (int) id. Its length must stay a power of two
     * because every index is computed with length - 1 as a mask. growCache doubles it.
     */
    private CacheEntry[] cacheTable = new CacheEntry[16];

    /**
     * Number of entries linked into cacheTable, including entries whose page was collected but not
     * yet purged. cachePage grows the table once this count reaches the table length.
     */
    private int cacheSize;

    /**
     * The garbage collector puts a CacheEntry here after clearing its Page. purgeClearedEntries
     * drains it before each insertion.
     */
    private final ReferenceQueue<Page> cacheQueue = new ReferenceQueue<Page>();

    // rollback only if != 0
    private int rollbackCounter;

    /**
     * When set, checkpoint returns early, commit becomes a rollback, releasePage and
     * releasePageById do nothing, and xaPrepare reports XA_RDONLY.
     */
    private boolean readOnly;

    /**
     * A nonzero value means a transaction is open, as isOpen defines it. This class only changes
     * it through setCurrentTimeStamp; begin itself never sets it.
     */
    private long currentTimeStamp;

    /**
     * Set by interrupt, which does not check the owning thread. It is acted on at the next
     * checkInterrupted, interrupted or close.
     */
    private boolean interruptPending;

    // List of all page2 instances that will need flushing to disk
    private final NodeLinkedList pendingPages = new NodeLinkedList();

    private boolean connected;

    /**
     * Page id of the selected database; 0 means none. The access checks and getCurrentDatabase
     * test this value.
     */
    private long databasePage;

    /**
     * 0 means no user. checkNoUser and checkDatabaseWithoutUser rely on this.
     */
    private int userId;

    private int[] groupIds;

    private String userName;

    private String currentDatabaseName;

    /**
     * Reset to 0 by begin, so temporary page ids restart at the same base in each transaction.
     */
    private int tempPageCounter;

    private ClassLoader userClassLoader;

    public Object[] scratchBuffers;

    /**
     * Counts incrementJoinCount calls not yet matched by decrementJoinCount. The owning thread is
     * cleared when it falls to zero.
     */
    private int joinCount;

    /**
     * When non-null, getStackTrace reports this handler's stack instead of the current thread's
     * stack.
     */
    private RemoteRequestHandler stackContext;

    //Constructor
    public BaseSession() {
        // The creating thread owns the session at once, without calling join.
        joinedThread = Thread.currentThread();
    }

    //Some API of session
    public final void close() {
        // A pending interrupt is handled first, which clears the flag and aborts the session.
        // rollback must come before disconnect and setReadOnlyMode, because both call checkNotOpen
        // and throw while a transaction is open. rollback also calls checkJoined, so close must
        // run on the owning thread.
        if (interruptPending) {
            abortInterrupted();
        }
        rollback();
        disconnect();
        setReadOnlyMode(false);
        setUserClassLoader(null);
        setWaitOption(-1);
        setSessionName(null);
        SessionLocal.closeSessionAll(this);
        releaseResources();
    }

    public abstract void releaseResources();

    public final void clearInterrupt() {
        // The flag is cleared before setRollbackOnly. If a transaction is open, its work can then
        // only be rolled back. setRollbackOnly throws when the caller is not the owning thread.
        interruptPending = false;
        if (isOpen()) {
            setRollbackOnly();
        }
    }

    public abstract void abortSession();

    public final void interruptAndThrow() {
        // The session is aborted and the interrupt flag cleared before the exception leaves, so
        // the caller's handler sees a session that is already clean.
        abortInterrupted();
        throw new MinetraInterruptedException();
    }

    private void abortInterrupted() {
        // The flag is cleared before abortSession. If abortSession checks for interrupts, it
        // therefore does not re-enter this path.
        clearInterrupt();
        abortSession();
    }

    public final void checkInterrupted() {
        if (interruptPending) {
            interruptAndThrow();
        }
    }

    public final void checkNotTerminated() {
        // A session counts as terminated once getKernel returns null.
        if (isTerminated()) {
            throw new MinetraException(MinetraException.SESSION_TERMINATED);
        }
    }

    public final void checkJoined() {
        if (!isJoined()) {
            throw new MinetraException(MinetraException.CURRENT_THREAD_NOT_JOINED);
        }
    }

    public final void checkOpen() {
        if (!isOpen()) {
            throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
        }
    }

    public final void checkNotOpen() {
        if (isOpen()) {
            throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
        }
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new MinetraException(MinetraException.NOT_CONNECTED);
        }
    }

    public final void checkDatabaseNotSet() {
        // Each database and user check below calls checkConnected first, so a disconnected session
        // fails with NOT_CONNECTED rather than ACCESS_DENIED.
        checkConnected();
        if (databasePage != 0L) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    public final void checkNoUser() {
        checkConnected();
        if (userId != 0) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    public final void checkDatabaseSet() {
        checkConnected();
        if (databasePage == 0L) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    public final void checkDatabaseWithoutUser() {
        // Passes only when a database is selected and no user id is set. Both conditions must
        // hold.
        checkConnected();
        if (userId != 0 || databasePage == 0L) {
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        }
    }

    public final void checkWritable() {
        if (getReadOnlyMode()) {
            throw new MinetraException(MinetraException.TRANSACTION_READONLY);
        }
    }

    public abstract Server getKernel();

    public final int getPageSize() {
        return getKernel().getPageSize();
    }

    public final BufferPool getPageManager() {
        return getKernel().getPageManager();
    }

    // -------------------- Look up/cache/allocate/release pages --------------------

    private Page findCachedPage(long id) {
        for (CacheEntry entry = cacheTable[(int) id & (cacheTable.length - 1)]; entry != null; entry = entry.next) {
            Page page = entry.get();
            if (page != null && page.getPageId() == id) return page;
        }
        return null;
    }

    private void cachePage(long id, Page page) {
        // Purging first makes cacheSize count only live entries before the growth test. There is
        // no duplicate check: getPage calls this only after a miss, and createPage evicts the id
        // first.
        purgeClearedEntries();
        if (cacheSize >= cacheTable.length) growCache();

        // The int hash is stored in the entry so it can be rehashed or purged after its Page is
        // gone and getPageId can no longer be called.
        int fullhash = (int) id;
        int hash = fullhash & (cacheTable.length - 1);
        CacheEntry entry = new CacheEntry(page, cacheQueue, cacheTable[hash], fullhash);
        cacheTable[hash] = entry;
        cacheSize++;
    }

    private void purgeClearedEntries() {
        for (Reference ref; (ref = cacheQueue.poll()) != null; ) {
            CacheEntry entry = (CacheEntry)ref;
            // growCache rehashes with the same stored hash, so the bucket under the current length
            // is where the entry lives. If the entry is no longer linked, the loop ends without
            // changing cacheSize.
            int hash = entry.hash & (cacheTable.length - 1);
            for (CacheEntry prev = null, current = cacheTable[hash]; current != null; ) {
                CacheEntry next = current.next;
                if (current == entry) {
                    if (prev == null)
                        cacheTable[hash] = next;
                    else
                        prev.next = next;
                    cacheSize--;
                    break;
                }
                else {
                    prev = current;
                    current = next;
                }
            }
        }
    }

    private void growCache() {
        // Entries are moved by their stored hash, not recomputed from the page, and each chain is
        // reversed in the process. For example, hash 21 sits in bucket 5 with 16 buckets and in
        // bucket 21 with 32.
        int newlen = cacheTable.length * 2;
        CacheEntry[] newcache = new CacheEntry[newlen];
        for (int i = 0; i < cacheTable.length; i++) {
            for (CacheEntry entry = cacheTable[i]; entry != null; ) {
                CacheEntry next = entry.next;
                int hash = entry.hash & (newlen - 1);
                entry.next = newcache[hash];
                newcache[hash] = entry;
                entry = next;
            }
        }
        cacheTable = newcache;
    }

    /**
     * Unlinks the first live entry for the id and invalidates its Page, so any holder of the old
     * Page object can see it is stale. Collected entries in the chain are stepped over.
     */
    private void evictCachedPage(long id) {
        int fullhash = (int) id;
        int hash = fullhash & (cacheTable.length - 1);
        for (CacheEntry prev = null, entry = cacheTable[hash]; entry != null; ) {
            CacheEntry next = entry.next;
            Page page = entry.get();
            if (page != null && page.getPageId() == id) {
                entry.invalidate();
                if (prev == null)
                    cacheTable[hash] = next;
                else
                    prev.next = next;
                cacheSize--;
                break;
            }
            else {
                prev = entry;
                entry = next;
            }
        }
    }

    // Brings the lock state cached in each page in line with the locks the session still holds.
    private void downgradePageLocks(boolean toRead) {
        // Called with true from checkpoint when evictLocks is set, and with false at commit and
        // rollback. Collected pages are skipped.
        for (int i = 0; i < cacheTable.length; i++) {
            for (CacheEntry entry = cacheTable[i]; entry != null; entry = entry.next) {
                Page page = entry.get();
                if (page != null) page.downgradeLock(toRead);
            }
        }
    }

    private void clearCache() {
        for (int i = 0; i < cacheTable.length; i++) {
            for (CacheEntry entry = cacheTable[i]; entry != null; entry = entry.next) {
                // Each live Page is invalidated, so Page objects kept by callers across commit or
                // rollback are marked stale.
                entry.invalidate();
            }
            cacheTable[i] = null;
        }
        cacheSize = 0;
        // Queued references belong to the chains just dropped, so they are discarded rather than
        // purged later.
        while (cacheQueue.poll() != null) {}
    }

    //-------------------- Public APIs of kernel and server -------------

    public static final boolean isSystemPage(long pageid) {
        // Temporary page ids are built from file number 1048575 in nextTemporaryPageId, so
        // temporary pages also test true here.
        return Server.getFileNumber(pageid) == 1048575;
    }

    public final Page getPage(long id) {
        // Id 0 is reserved for "no page", as the databasePage checks show. While the cached Page
        // stays reachable, every call with the same id returns that same object.
        assert (id != 0L);
        Page page = findCachedPage(id);
        if (page == null) {
            page = new Page(this, id);
            cachePage(id, page);
        }
        return page;
    }

    public final Page createPage(long id) {
        // All queued buffers are written back before the buffer pool creates the new page buffer.
        flushPendingPages();

        Page page = new Page(this, id);
        PageBuffer pageImpl = getPageManager().createNewPage(id, page);
        page.attach(pageImpl);

        // A previous Page object for the same id is invalidated and dropped, so getPage then
        // returns the new one.
        evictCachedPage(id);
        cachePage(id, page);

        return page;
    }

    // temporary pages live in segment 1048575 and are numbered per transaction
    private long nextTemporaryPageId() {
        // Post-increment: the first call in a transaction returns the header id plus 0, the next
        // call plus 1, and so on.
        long rampage = tempPageCounter++;
        return SegmentFile.headerIdFor(1048575) + rampage;
    }

    public abstract long allocatePageId(long ownerId, boolean volatileP);

    public final Page createOwnedPage(long ownerid, int pagetype) {
        // Page type 1 is treated as volatile and skips the writable check.
        boolean volat = pagetype == 1;
        if (!volat) checkWritable();

        // If allocation or creation throws before the matching decrement, the counter stays
        // nonzero. The transaction then becomes rollback-only, and checkpoint and commit refuse
        // it.
        incrementRollbackCounter();

        long pageid;
        // Pages owned by a system page get a temporary id instead of an allocated one.
        if (isSystemPage(ownerid)) {
            pageid = nextTemporaryPageId();
        }
        else {
            pageid = allocatePageId(ownerid, volat);
        }
        Page page = createPage(pageid);
        page.setOwnerId(ownerid);
        page.setPageType(pagetype);

        decrementRollbackCounter();

        return page;
    }

    public abstract long allocateSegmentPageId(AbstractSegment segment, boolean volatileP);

    public final Page allocateSegment(AbstractSegment segmentRef, int pagetype) {
        boolean volat = pagetype == 1;
        if (!volat) {
            checkWritable();
            // A non-volatile page may not be placed in a volatile segment.
            if (segmentRef.isVolatile()) {
                throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, segmentRef.getId());
            }
        }

        incrementRollbackCounter();

        long pageid;
        if (segmentRef.isVolatile()) {
            pageid = nextTemporaryPageId();
        }
        else {
            pageid = allocateSegmentPageId(segmentRef, volat);
        }
        Page page = createPage(pageid);
        page.setOwnerId(page.getPageId()); // make it its own owner
        page.setPageType(pagetype);

        decrementRollbackCounter();

        return page;
    }

    public abstract void releasePageId(long pageId);

    public final void releasePage(Page page) {
        // System pages never go to disk in the first place so they don't need to be released
        if (getReadOnlyMode()) return;
        // The Page is released even for system pages. Only returning the id to the allocator is
        // skipped for them.
        page.release();
        long id = page.getPageId();
        if (isSystemPage(id)) {
            return;
        }
        releasePageId(id);
    }

    public final void releasePageById(long id) {
        if (getReadOnlyMode()) return;
        // The id is returned to the allocator even when no Page for it is cached.
        Page page = findCachedPage(id);
        if (page != null) {
            page.release();
        }
        if (isSystemPage(id)) {
            return;
        }
        releasePageId(id);
    }

    public abstract PageBuffer loadPageImpl(long pageId, int pageType);

    public abstract boolean isPageLoaded(long pageId, int pageType);

    public abstract void writePage(PageBuffer pageImpl, boolean evict);

    public abstract AbstractSegment getSegmentRef(long pageId);

    public abstract AbstractSegment lookupSegment(StoredDatabase database, String identifier, boolean disableSystemSegment);

    public abstract AbstractDataFile getObjectRef(long id);

    public abstract IterableIterator<? extends AbstractSegment> listSegments(StoredDatabase database);

    public abstract String getDatabaseName(StoredDatabase database);

    public abstract void renameSegment(StoredDatabase database, String segmentName);


    // Low-level hook to ensure all pages are written to disk at the right time
    public final void addPendingPage(PageBuffer pageImpl) {
        // Callers must hold the buffer pool lock and pass an unpinned buffer. System pages are
        // never queued.
        assert getPageManager().isLocked();
        assert !pageImpl.isPinned();
        if (!isSystemPage(pageImpl.getPageId())) pendingPages.append(pageImpl);
    }

    public final void removePendingPage(PageBuffer pageImpl) {
        assert getPageManager().isLocked();
        // This is the reverse of addPendingPage: here the buffer must be pinned.
        assert pageImpl.isPinned();
        pendingPages.remove(pageImpl);
    }

    // writes back every page queued by addPendingPage
    public final void flushPendingPages() {
        // The loop always takes the first entry. page.writeBack must therefore remove the buffer
        // from pendingPages, or the loop never ends.
        for (PageBuffer pageImpl; (pageImpl = pendingPages.first()) != null; ) {
            Page page = pageImpl.getContent();
            assert (page.getSession() == this);
            page.writeBack();
        }
    }

    // ---------- transaction

    public final long getCurrentTimeStamp() {
        return currentTimeStamp;
    }

    public final void setCurrentTimeStamp(long id) {
        currentTimeStamp = id;
    }

    public final void incrementRollbackCounter() {
        rollbackCounter++;
    }

    public final void decrementRollbackCounter() {
        rollbackCounter--;
    }

    public final boolean isRollbackOnly() {
        return rollbackCounter != 0;
    }

    public final void setRollbackOnly() {
        // Integer.MAX_VALUE keeps the counter nonzero despite later balanced increment and
        // decrement pairs. Only begin and rollback reset it.
        checkJoined();
        checkOpen();
        rollbackCounter = Integer.MAX_VALUE;
    }

    public abstract void onBegin();

    public final void begin() {
        // The checks run in order: terminated, kernel open, owning thread, interrupt, no open
        // transaction, connected. The counters are reset only after onBegin succeeds.
        checkNotTerminated();
        getKernel().checkOpen();
        checkJoined();
        checkInterrupted();
        checkNotOpen();
        checkConnected();

        onBegin();

        tempPageCounter = 0;
        rollbackCounter = 0;
    }

    private void checkpointPages() {
        // System pages are evicted without writing. Other modified pages are written back, which
        // must drain pendingPages for the assertion below to hold.
        for (int i = 0; i < cacheTable.length; i++) {
            for (CacheEntry entry = cacheTable[i]; entry != null; entry = entry.next) {
                Page page = entry.get();
                if (page == null) continue;
                if (isSystemPage(page.getPageId()))
                // system pages are dropped at every checkpoint
                    page.evict();
                else
                    page.writeBackIfModified();
            }
        }
        assert(pendingPages.isEmpty());
    }

    public abstract void commitCheckpoint(boolean evictLocks, int transactionAction);

    public final void checkpoint() {
        // The one-argument overload passes transactionAction 2.
        checkpoint(false);
    }

    public final void checkpoint(boolean evictLocks) {
        checkpoint(evictLocks, 2);
    }

    public final void checkpoint(boolean evictLocks, int transactionAction) {
        checkJoined();
        checkInterrupted();
        checkOpen();
        // In read-only mode the checkpoint silently does nothing, even if the transaction is
        // rollback-only.
        if (readOnly) return;

        if (rollbackCounter != 0) {
            throw new MinetraException(MinetraException.TRANSACTION_ROLLBACK_ONLY);
        }

        // SessionLocal locks and the lock state cached in pages are lowered to read before any
        // page is written.
        if (evictLocks) {
            SessionLocal.downgradeAllLocks(this, true);
            downgradePageLocks(true);
        }
        checkpointPages();
        commitCheckpoint(evictLocks, transactionAction);
    }

    public abstract void commitPages(boolean keepPages, int transactionAction);

    /**
     * Shared by commit and xaPrepare. When it returns, the cache is empty and every Page obtained
     * earlier is invalidated.
     */
    private void commitInternal() {
        checkJoined();
        checkInterrupted();
        checkOpen();

        // don't commit rollback-only transactions
        if (rollbackCounter != 0) throw new MinetraException(MinetraException.TRANSACTION_ROLLBACK_ONLY);

        // Per-transaction values are written or dropped while the transaction's pages are open.
        SessionLocal.endSessionAll(this);
        downgradePageLocks(false);
        checkpointPages();
        clearCache();
    }

    public final void commit() {
        commit(2);
    }

    public final void commit(int transactionAction) {
        // In read-only mode a commit is turned into a rollback.
        if (readOnly) {
            rollback();
            return;
        }
        commitInternal();
        // commitPages(true, ...) runs only after all pages are written back and the cache is
        // cleared.
        commitPages(true, transactionAction);
    }

    private void rollbackPages() {
        for (int i = 0; i < cacheTable.length; i++) {
            for (CacheEntry entry = cacheTable[i]; entry != null; entry = entry.next) {
                Page page = entry.get();
                if (page == null) continue;
                // Every live page is evicted without being written, so its changes are dropped.
                page.evict();
            }
        }
        assert(pendingPages.isEmpty());
    }

    public final void rollback() {
        checkJoined();
        // With no open transaction, rollback does nothing, but it still requires the owning
        // thread.
        if (!isOpen()) {
            return;
        }

        // Per-transaction values end first; then locks are released, cached pages evicted without
        // writing, and the cache emptied before onRollback and commitPages(false, 0) end the
        // transaction.
        SessionLocal.endSessionAll(this);
        downgradePageLocks(false);
        rollbackPages();
        clearCache();

        onRollback();
        commitPages(false, 0);
        // Reset last, so isRollbackOnly is false after a rollback. interruptPending is left as it
        // was.
        rollbackCounter = 0;
    }

    public final boolean isOpen() {
        return getCurrentTimeStamp() != 0;
    }

    // ---------- threading

    public final boolean isJoined() {
        // Returns false after leave, because the owner is then null.
        return Thread.currentThread() == joinedThread;
    }

    public Thread getJoinedThread() {
        return joinedThread;
    }

    public final synchronized void join() {
        checkNotTerminated();
        getKernel().checkOpen();
        // A dead owning thread is replaced silently. A live one is accepted only if it is the
        // caller itself.
        if (joinedThread != null && joinedThread.isAlive()) {
            if (joinedThread == Thread.currentThread())
                return;
            throw new MinetraException(MinetraException.SESSION_ALREADY_JOINED);
        }
        joinedThread = Thread.currentThread();
    }

    public final synchronized void waitedJoin() {
        checkNotTerminated();
        getKernel().checkOpen();
        final Thread current = Thread.currentThread();
        if (joinedThread == current) return;
        boolean interrupted = false;
        // Waits while another live thread owns the session. Each pass starts a helper thread that
        // joins the owner and calls notify when it dies. leave also notifies, so either event
        // wakes the loop to test again.
        while (joinedThread != null && joinedThread.isAlive()) {
            Thread deathNotifier = new Thread() {
                @Override
                public void run() {
                    try {
                        // Reads the owning thread when the helper runs, so the helper waits on
                        // whoever owns the session at that moment.
                        BaseSession.joinedThreadOf(BaseSession.this).join();
                        synchronized (BaseSession.this) {
                            BaseSession.this.notify();
                        }
                    } catch (InterruptedException ie) { // ignored
                    }
                }
            };
            deathNotifier.start();
            try {
                this.wait();
            } catch (InterruptedException ie) {
                interrupted = true;
            } finally {
                // Stops the helper when the wait ended because of leave or an interrupt rather
                // than the owner's death.
                deathNotifier.interrupt();
            }
        }
        // An interrupt received while waiting is restored on the thread after it takes ownership,
        // instead of aborting the join.
        if (interrupted) current.interrupt();
        joinedThread = current;
    }

    public final synchronized void leave() {
        // Only the owning thread may leave. notify wakes one thread blocked in waitedJoin.
        checkJoined();
        joinedThread = null;
        notify();
    }

    // ---------- database

    public final boolean isConnected() {
        return connected;
    }

    public final void setConnectionInfo(long dbPage, int uid, int[] gid) {
        databasePage = dbPage;
        userId = uid;
        groupIds = gid;
        // This is the only place in this class that sets connected to true.
        connected = true;
    }

    public abstract void doConnect(String userName, String password, String databaseName, boolean internalConnect);

    public void connectInternal(String userName, String password, String databaseName, boolean internalConnect) {
        doConnect(userName, password, databaseName, internalConnect);
        // The name and database are stored only after doConnect returns, so a failing doConnect
        // leaves the old values.
        this.userName = userName;
        currentDatabaseName = databaseName;
    }

    public final void connect(String userName, String password, String databaseName) {
        checkNotTerminated();
        checkJoined();
        if (isConnected()) {
            throw new MinetraException(MinetraException.ALREADY_CONNECTED);
        }
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        // databaseName is not checked for null here, unlike userName and password.
        connectInternal(userName, password, databaseName, false);
    }

    public abstract String authenticate(String databaseName, CallbackHandler callbackHandler);

    public final void connect(String databaseName, CallbackHandler callbackHandler) {
        checkNotTerminated();
        checkJoined();
        if (isConnected()) {
            throw new MinetraException(MinetraException.ALREADY_CONNECTED);
        }
        Assert.paramNotNull(databaseName, "databaseName");
        // The stored user name is the one authenticate returns, not one given by the caller.
        String userName = authenticate(databaseName, callbackHandler);
        this.userName = userName;
        currentDatabaseName = databaseName;
    }

    public final void disconnect() {
        checkJoined();
        // Every field is reset to the value that the access checks read as "none": 0 for ids and
        // null for the rest.
        checkNotOpen();
        connected = false;
        databasePage = 0L;
        userId = 0;
        groupIds = null;
        userName = null;
        currentDatabaseName = null;
    }

    public final long getDatabasePage() {
        return databasePage;
    }

    public final int getUserId() {
        return userId;
    }

    public final int[] getGroupIds() {
        return groupIds;
    }

    public final StoredDatabase getDatabaseById(long dbPage) {
        Page page = getPage(dbPage);
        // Each call wraps the cached Page in a new StoredDatabase object.
        return new StoredDatabase(page, 0);
    }

    public final StoredDatabase getCurrentDatabase() {
        if (databasePage == 0L) {
            return null;
        }
        else {
            return getDatabaseById(databasePage);
        }
    }

    public final String getUserName() {
        return userName;
    }

    public final String getDatabaseNameValue() {
        return currentDatabaseName;
    }

    // ---------- callbacks

    public abstract void onRollback();

    // ---------- other

    public final synchronized void incrementJoinCount() {
        ++joinCount;
    }

    public final synchronized void decrementJoinCount() {
        // When the count returns to zero, the session is left with no owning thread.
        if (--joinCount == 0) {
            joinedThread = null;
        }
    }

    public abstract int xaPrepareImpl(Xid xid);

    public final int xaPrepare(Xid xid) {
        // A read-only session reports XA_RDONLY without running commitInternal, so its cache is
        // kept.
        if (readOnly) return XAResource.XA_RDONLY;

        commitInternal();
        return xaPrepareImpl(xid);
    }

    public abstract AbstractSegment lookupObject(StoredDatabase database, String segment, String object, long id);

    public abstract AbstractSegment createObject(StoredDatabase database, String segment, String object, long id);

    public final StoredDatabase getDatabase() {
        checkNotTerminated();
        checkJoined();
        // Unlike getCurrentDatabase, this requires the owning thread and an open transaction.
        checkOpen();
        return getCurrentDatabase();
    }

    public final int getCacheMaximumPages() {
        return getPageManager().getCachePages();
    }

    public abstract Federation getFederation();

    public final MinetraUserIf getUser() {
        checkConnected();
        // Returns null while no database is selected, even if a user name is set.
        if (databasePage == 0L) {
            return null;
        }
        else {
            return new UserImpl(this, userName);
        }
    }

    public final boolean getReadOnlyMode() {
        return readOnly;
    }

    public final void setReadOnlyFlag(boolean mode) {
        readOnly = mode;
    }

    public abstract boolean applyReadOnlyMode(boolean mode);

    public final void setReadOnlyMode(boolean mode) {
        checkJoined();
        checkNotOpen();
        if (mode != readOnly) {
            // The subclass may grant a different mode than the one requested, and the granted mode
            // is what gets stored.
            boolean actualMode = applyReadOnlyMode(mode);
            setReadOnlyFlag(actualMode);
        }
    }

    public final boolean isTerminated() {
        return getKernel() == null;
    }

    public final void setUserClassLoader(ClassLoader classLoader) {
        checkJoined();
        userClassLoader = classLoader;
    }

    public final DocumentNode createTemporaryDocument() {
        checkJoined();
        checkOpen();
        checkDatabaseSet();
        final int options = 8;
        StoredDatabase database = getCurrentDatabase();
        AbstractSegment segment = database.getTemporarySegment();
        // The document is placed in the current database's temporary segment with a null parent
        // and id 0L.
        DocumentNode document = DocumentNode.create(segment, null, 0L, options);
        document.initialize();
        return document;
    }

    public final BlobNode createTemporaryBlob() {
        checkJoined();
        checkOpen();
        checkDatabaseSet();
        final int options = 8;
        StoredDatabase database = getCurrentDatabase();
        AbstractSegment segment = database.getTemporarySegment();
        BlobNode blob = BlobNode.createBlob(segment, null, 0L, options);
        blob.initialize();
        return blob;
    }

    public TemporaryDOMImplementation getTemporaryDOMImplementation() {
        return new TemporaryDOMImplementation(this);
    }

    public abstract void onInterrupt();

    public final void interrupt() {
        // Does not check the owning thread; it only records the request. The owning thread acts on
        // it at its next checkInterrupted or interrupted call.
        interruptPending = true;
        onInterrupt();
    }

    public final boolean interrupted() {
        checkJoined();
        // Unlike isInterrupted, this consumes the flag and aborts the session before returning
        // true.
        if (interruptPending) {
            abortInterrupted();
            return true;
        } else {
            return false;
        }
    }

    public final boolean isInterrupted() {
        return interruptPending;
    }

    public final MinetraDriverIf getDriver() {
        checkNotTerminated();
        return getKernel().getDriver();
    }

    static class TimeStampImpl implements MinetraSessionIf.TimeStamp {

        public final long value;

        public TimeStampImpl(long value) {
            this.value = value;
        }

        public long longValue() {
            return value;
        }

    }

    public final void waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp) {
        waitForTimeStamp(timeStamp, 0L);
    }

    public final ClassLoader resolveClassLoader() {
        // Tried in order: the loader set by the user, the kernel's loader, then
        // defaultClassLoader.
        ClassLoader c = userClassLoader;
        if (c != null) {
            return c;
        }

        c = getKernel().getClassLoader();
        if (c != null) {
            return c;
        }

        return defaultClassLoader();
    }

    private static ClassLoader defaultClassLoader() {
        ClassLoader threadCLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader minetraCLoader = MinetraDriverFactory.class.getClassLoader();

        if (threadCLoader == null) {
            return minetraCLoader;
        }

        // Walks up from the context loader; if the loader of MinetraDriverFactory is among its
        // ancestors the context loader is returned, otherwise that driver loader.
        for (ClassLoader loaderOfThread = threadCLoader, parent; loaderOfThread != minetraCLoader; loaderOfThread = parent) {
            parent = loaderOfThread.getParent();
            // The parent == loaderOfThread test stops a loop on a loader that reports itself as
            // its own parent. For example, a context loader that is a child of the driver's loader
            // is returned, while an unrelated one reaches a null parent and yields the driver's
            // loader.
            if (parent == null || parent == loaderOfThread) {
                return minetraCLoader;
            }
        }
        return threadCLoader;
    }

    public MinetraXQueryCompilerIf getXQueryCompiler() {
        return new XQueryCompilerImpl(this);
    }

    public final Class<?> classForName(String className) throws ClassNotFoundException {
        ClassLoader customClassLoader = resolveClassLoader();

        // The class is initialized as it is loaded.
        return Class.forName(className, true, customClassLoader);
    }

    public final int getUserIdNumber(){
        return userId;
    }

    public final boolean isInGroup(int groupId){
        // Arrays.binarySearch gives a correct answer only if groupIds is sorted in ascending
        // order.
        return Arrays.binarySearch(groupIds, groupId) >= 0;
    }

    public abstract long allocateSegment(AbstractSegment segment, int maxPages, int segType);

    public abstract ConcurrentIndexStore getSegmentImpl(long pageId);

    public abstract long[] getSegmentPages(AbstractSegment segment);

    public abstract IndexStore getIndexStore(long indexNodeId);

    public final RemoteRequestHandler getStackContext() {
        return stackContext;
    }

    public final void setStackContext(RemoteRequestHandler receiver) {
        stackContext = receiver;
    }

    //Methods related to debugging
    public final StackTraceElement[] getStackTrace() {
        if (getStackContext() == null) {
            // no remote caller: take the current stack
            return new Throwable().getStackTrace();
        }
        return getStackContext().getStackTrace();
    }

    public abstract void applyDebugMode(boolean mode);

    /**
     * One link in a cacheTable bucket chain. It holds its Page weakly and keeps the int hash of
     * the page id for rehashing and purging after the Page is gone.
     */
    private static final class CacheEntry extends WeakReference<Page> {

        public CacheEntry next;

        public final int hash;

        public CacheEntry(Page page, ReferenceQueue<Page> queue, CacheEntry n, int h) {
            super(page, queue);
            next = n;
            hash = h;
        }

        public void invalidate() {
            // Marks a still-reachable Page invalid, then clears the reference so get returns null
            // afterwards. Clearing by hand does not enqueue the entry.
            Page page = get();
            if (page != null) {
                page.invalidate();
            }
            clear();
        }

    }

    // ---------- hacks

    public static Thread joinedThreadOf(BaseSession session) {
        // Static accessor used by the helper thread in waitedJoin to read the current owner when
        // it runs.
        return session.joinedThread;
    }

}
