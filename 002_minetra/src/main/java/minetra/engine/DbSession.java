/*
 * Runs one transaction at a time for a DatabaseServer: it hands out and frees page ids through
 * per-segment extents, logs page images and changes, and reads pages as of a snapshot by replaying
 * log records. onBegin sets a transaction id and an oldestLsn, either from a snapshot in read-only
 * mode or from the current log position. Each logged record points back to the previous one
 * through lastLsn; onRollback walks that chain to undo. commitPages and commitCheckpoint return
 * buffered extents, may write a commit record, and reset the transaction state. The wake flag and
 * wait counter let another thread interrupt a session that is parked.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class DbSession extends BaseSession  {   
    private final DatabaseServer server;
    /**
     * Set by onBegin only in read-only mode on a writable server, read by needsRedo, and cleared
     * by commitPages.
     */
    private TransactionSnapshot snapshot;
    /**
     * Passed unchanged to every lock acquire made by isPageLoaded; -1 until setWaitOption changes
     * it.
     */
    private int waitOption = -1;
    /**
     * Null when the server had no lock manager when this session was built, because getLockInfo
     * returns null then.
     */
    public final LockManager.SessionLockInfo lockInfo;
    /**
     * Lower bound for log replay in readPage and readPageReadOnly; records older than this are
     * already visible. It is zero between transactions.
     */
    private long oldestLsn;
    /**
     * LSN of the last record this transaction wrote. It becomes the prevLSN of the next record and
     * the start of rollback; 0 means nothing was logged.
     */
    private volatile long lastLsn;
    /**
     * One buffer reused for every page log record, sized from the server page size.
     */
    private final byte[] recordBuffer;
    /**
     * Set by unparkSession and cleared by resumeWaiting; park and parkFor return only once it is
     * set or time runs out.
     */
    private volatile boolean wakeFlag;
    /**
     * Raised by onInterrupt and lowered by abortSession; resumeWaiting throws while it is above
     * zero.
     */
    private final AtomicInteger waitCount = new AtomicInteger();
    /**
     * Pages reserved from each segment but not yet handed out; whatever is left goes back to the
     * segment when the transaction finishes.
     */
    private final Map<Segment, Segment.Extent> allocatedExtents = new HashMap<Segment, Segment.Extent>();
    /**
     * Pages this transaction released, kept as one growing run per segment and given back to the
     * segment when the transaction finishes.
     */
    private final Map<Segment, Segment.Extent> freedExtents =  new HashMap<Segment, Segment.Extent>();
    private ServerDatabase database; // database of current transaction
    private String sessionName;

    private DbSession(DatabaseServer server, boolean readonly) {
        this.server = server;
        lockInfo = getLockInfo();
        recordBuffer = new byte[LogRecord.bufferSizeFor(server.getPageSize())];
        setReadOnlyFlag(readonly);
    }
    
    public DbSession(DatabaseServer server) {
        this(server, server.isReplica());
    }
    
    /**
     * Builds a session for replaying the log and registers it with the transaction manager at
     * once, using the given id and LSN range instead of going through onBegin.
     */
    public DbSession(DatabaseServer server, long id, long oldest, long recent) {
        this(server, false);
        setSessionName("redo session (recovery/replication)");
        setCurrentTimeStamp(id);
        oldestLsn = oldest;
        lastLsn = recent;
        getTransactionManager().beginSession(this);
    }
    
    @Override
    public void releaseResources() {
        // Drops this session's transaction id from the lock manager.
        getLockManager().clearTransactionId(this);  
    }

    private LockManager.SessionLockInfo getLockInfo() {
        LockManager lockManager = getLockManager();
        if (lockManager == null) {
            return null;
        }
        return lockManager.createLockInfo();
    }
    
    @Override
    public void abortSession() {
        // Reverses onInterrupt: unpins the session and lowers the pending-interrupt count.
        getLockManager().unpin(this);
        waitCount.decrementAndGet();
    }
    
    @Override
    public DatabaseServer getKernel() {
        return server;
    }

    private TransactionManager getTransactionManager() {
        return server.getTransactionManager();
    }

    private LockManager getLockManager() {
        return server.getStackTraceSettings();
    }
    
    public LogManager getLogManager() {
        return server.getLogManager();
    }
    
    /**
     * Hands out the first page of this segment's cached extent and keeps the rest. For example, if
     * the extent starts at page 100 and holds 8 pages, the call returns 100 and caches the extent
     * from 101 with 7 pages. Once the extent is used up, its entry is removed, so the next call
     * requests a new extent.
     */
    private long allocatePage(Segment segment) {
        server.checkWritable();
        Segment.Extent oldExtent = allocatedExtents.get(segment);
        if (oldExtent == null) {
            oldExtent = segment.allocateExtent(this, 8, Integer.MAX_VALUE);
            // flushExtentMap skips temporary segments, so a temporary segment's extent is passed
            // to freeExtent here rather than when the transaction ends.
            if (segment.isTemporary()) {
                segment.freeExtent(this, oldExtent);
            }
        } else {
            // Empty extents are removed from the map below, so any cached extent still has at
            // least one page.
            assert !oldExtent.isEmpty();
        }
        long id = oldExtent.getFirstPage();
        Segment.Extent newExtent = oldExtent.dropFirstPage();
        if (newExtent.isEmpty()) {
            allocatedExtents.remove(segment);
        } else {
            allocatedExtents.put(segment, newExtent);
        }
        return id;
    }
    
    @Override
    public long allocatePageId(long ownerId, boolean temporaryPage) {
        assert ownerId != 0;
        Segment segment = server.getFileForPage(ownerId).getSegment();
        long pageid = allocatePage(segment);
        if (!temporaryPage) {
            server.getMonitor().put(pageid, ownerId);
        }
        return pageid;
    }

    @Override
    public long allocateSegmentPageId(AbstractSegment segmentRef, boolean temporaryPage) {
        Segment segment = segmentRef.getSegmentStore();
        // Temporary segments accept only temporary pages. Replicas refuse allocation in any other
        // segment.
        if (segment.isTemporary()) {
            if (!temporaryPage) {
                throw new MinetraException(MinetraException.SEGMENT_TEMPORARY, segment.getId());
            }
        } else if (server.isReplica()) {
            throw new MinetraException(MinetraException.TRANSACTION_READONLY);
        }
        long pageid = allocatePage(segment);
        if (!temporaryPage) {
            // A segment page is recorded as its own owner and locked in mode 1 through
            // isPageLoaded before its id is returned.
            server.getMonitor().put(pageid, pageid);
            isPageLoaded(pageid, 1);
        }
        return pageid;
    }
    
    @Override
    public void releasePageId(long id) {
        Segment segment = server.getFileForPage(id).getSegment();
        // Pages of temporary segments are neither kept for return nor tracked in the monitor map.
        if (!segment.isTemporary()) {
            recordFreedPage(segment, id);
            server.getMonitor().remove(id);
        }
    }

    private void recordFreedPage(Segment segment, long id) {
        // Adds the id to the current run when extendWith accepts it. Otherwise the old run goes to
        // the segment and a new run of one page starts. For example, with run (50, 2) and an id
        // that extendWith rejects, such as 90, run (50, 2) is freed and (90, 1) replaces it.
        Segment.Extent oldExtent = freedExtents.get(segment);
        if (oldExtent != null) {
            Segment.Extent modExtent = oldExtent.extendWith(id);
            if (modExtent != null) {
                freedExtents.put(segment, modExtent);
                return;
            }
            segment.freeExtent(this, oldExtent);
        }
        Segment.Extent newExtent = new Segment.Extent(id, 1);
        freedExtents.put(segment, newExtent);
    }

    /**
     * Returns the shared page when its newest change comes before oldestLsn. Otherwise it returns
     * a private copy with its LSN stamp zeroed, rebuilt by applying, in logical form, each record
     * in the page's backward log chain that needsRedo selects. needsRedo reads snapshot, so this
     * relies on onBegin having taken one.
     */
    public PageBuffer readPage(long pageid) {
        PageBuffer pageImpl = getPageManager().fetchPage(server, pageid);
        byte[] data = pageImpl.getDataForUpdate();
        ConcurrentBTreeIndex.freeIfEmpty(this, data, pageid);
        long lsn = ConcurrentBTreeIndex.getPrevLsn(data);
        if (lsn < oldestLsn) {
            return pageImpl;
        }
        PageBuffer copy = getPageManager().copyPage(pageid, pageImpl, null);
        copy.forceStampLsn(0);
        data = copy.getDataForUpdate();
        // replay the log records back to the oldest lsn of this session
        do {
            byte[] log = getLogManager().readRecord(lsn);
            if (needsRedo(lsn, log)) {
                LogRecord.applyLogical(lsn, log, data);
            }
            lsn = IndexLogRecord.getPrevPageLSN(log);           
        } while (lsn >= oldestLsn);
        return copy;
    }
    
    private PageBuffer readPageReadOnly(long pageid) {
        // The first loop only inspects the log chain, holding a shared lock on the page id, to
        // find out whether the live page can be returned as it is. It stops early when a record is
        // older than oldestLsn or does not need redo. A copy is made only when the chain reaches
        // -1.
        assert getReadOnlyMode();
        LockTable lockTable = server.getResourceRegistry();
        lockTable.acquireShared(pageid);
        long pageLSN;
        byte[] log;
        PageBuffer copy;
        try {
            PageBuffer pageImpl = getPageManager().fetchPage(server, pageid);
            pageLSN = pageImpl.getDataLsn();            
            do {
                if (pageLSN < oldestLsn) {
                    return pageImpl;
                }
                log = getLogManager().readRecord(pageLSN);
                if (!needsRedo(pageLSN, log)) {
                    return pageImpl;
                }               
                pageLSN = LogRecord.extract(log, null);
                // A zero LSN is expected only from a session named "debug", and the live page is
                // returned unchanged.
                if (pageLSN == 0) {
                    assert "debug".equals(getSessionName()); 
                    return pageImpl;
                }
            } while (pageLSN != -1);
            copy = getPageManager().copyPage(pageid, pageImpl, null);
        } finally {
            // The lock is released before records are applied, because the second loop writes only
            // into the private copy.
            lockTable.release(pageid);
        }
        // Applies the saved record and each earlier one to the copy, stamping each LSN it returns.
        // It stops when the LSN falls below oldestLsn or a record needs no redo.
        do {          
            pageLSN = LogRecord.extract(log, copy.getDataForUpdate());
            if (pageLSN == 0) {
                assert "debug".equals(getSessionName());    
                return copy;
            }  
            copy.forceStampLsn(pageLSN);
            if (pageLSN < oldestLsn) {
                return copy;
            }
            log = getLogManager().readRecord(pageLSN);
        } while (needsRedo(pageLSN, log));
        return copy;
    }

    private boolean needsRedo(long pageLSN, byte[] log) {
        // A record needs redo when it was written at or after the snapshot's current LSN, or when
        // its transaction is in the snapshot set. For example, with current LSN 1000, a record at
        // 1200 counts whatever its transaction is.
        return pageLSN >= snapshot.getCurrentLsn() || snapshot.contains(LogRecord.getTransactionId(log));
    }

    @Override
    public PageBuffer loadPageImpl(long pageid, int lockType) {
        PageBuffer p;
        if (server.isReadOnly()) {
            p = getPageManager().fetchPage(server, pageid);
        } else if (getReadOnlyMode()) {
            p = readPageReadOnly(pageid);
        } else {
            p = getPageManager().fetchPage(server, pageid);
            long ownerId = Page.readOwnerId(p.getDataForUpdate());
            if (isPageLoaded(ownerId, lockType)) {
                p = getPageManager().fetchPage(server, pageid);
            }
        }
        return p;
    }

    @Override
    public void writePage(PageBuffer pageImpl, boolean updated) {
        long pageid = pageImpl.getPageId();
        byte[] data = pageImpl.getData();
        // Page type 1 counts as temporary: it is not marked dirty, not logged, and has no undo
        // record.
        int type = Page.readPageType(data);
        boolean temporaryPage = type == 1;
        boolean hasUndoRecord;
        if (temporaryPage) {
            hasUndoRecord = false;
        } else {
            getPageManager().markPageDirty(this, pageImpl, 0);
            long lsn;
            // An updated page is logged as a change against the stored image. A new page is logged
            // as a full image.
            if (updated) {
                PageBuffer oldpage = getPageManager().fetchPage(server, pageid);
                lsn = logPageChange(pageid, data, oldpage.getData());
            } else {
                lsn = logNewPage(pageid, data);
            }
            pageImpl.stampLsn(lsn);
            hasUndoRecord = updated;
        }
        getPageManager().putPage(this, pageid, pageImpl, hasUndoRecord);
        // A new non-temporary page must still have the monitor entry that allocatePageId or
        // allocateSegmentPageId made; the assert fails otherwise.
        if (!updated && !temporaryPage) {
            PageOwnerMap ownerCache = server.getMonitor();
            boolean removed = ownerCache.remove(pageid);
            assert removed : "pageid = " + pageid + " ownerCache = " + ownerCache;
        }
    }

    @Override
    public AbstractSegment getSegmentRef(long pageid) {
        Segment segment = server.getFileForPage(pageid).getSegment();
        return new LocalSegment(segment, this);
    }

    private ServerDatabase getDatabaseOf(StoredDatabase dbRef) {
        // Finds the database through the file that holds the database's own page, then that file's
        // segment. A null reference yields null.
        if (dbRef == null) {
            return null;
        }
        long dbPage = dbRef.getPageNumber();
        SegmentFile datafile = server.getFileForPage(dbPage);
        Segment segment = datafile.getSegment();
        ServerDatabase db = segment.getDatabase();
        return db;
    }
    
    @Override
    public AbstractSegment lookupSegment(StoredDatabase database, String id, boolean useDefault) {
        ServerDatabase db = getDatabaseOf(database);
        Segment segment = db.getSegment(id);
        // An unknown id throws unless useDefault is set, in which case the database's first
        // segment is used.
        if (segment == null) {
            if (!useDefault) {
                throw new MinetraException(MinetraException.SEGMENT_ID_UNKNOWN, id);
            }
            segment = db.firstSegment();
        }
        return new LocalSegment(segment, this);
    }
    
    @Override
    public AbstractDataFile getObjectRef(long pageid) {
        SegmentFile file = server.getFileForPage(pageid);
        return new SessionFile(file, this);
    }
    
    @Override
    public IterableIterator<LocalSegment> listSegments(StoredDatabase database) {
        ServerDatabase db = getDatabaseOf(database);
        Collection<Segment> segments;
        // Only fetching the collection is synchronized on the database map; the caller iterates
        // the returned iterator outside that lock.
        synchronized (server.getDatabaseMap()) {
            segments = db.getSegments();
        }
        final Iterator<Segment> iterator = segments.iterator();
        return new ReadOnlyIterator<LocalSegment>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }
            public LocalSegment next() {
                return new LocalSegment(iterator.next(), DbSession.this);
            }
        };
    }

    @Override
    public String getDatabaseName(StoredDatabase database) {
        ServerDatabase db = getDatabaseOf(database);
        return db.getName();
    }

    @Override
    public void renameSegment(StoredDatabase database, String newDatabaseName) {
        ServerDatabase db = getDatabaseOf(database);
        db.rename(newDatabaseName, false);
    }
    
    public long getOldestLsn() {
        return oldestLsn;
    }

    public long getLastLsn() {
        return lastLsn;
    }
    
    private void setLastLsn(long lsn) {
        lastLsn = lsn;
    }

    public void setDatabase(ServerDatabase db) {
        database = db;
    }
    
    @Override
    public void onBegin() {
        if (database != null) {
            database.acquire();
        }
        long transactionId = server.nextTransactionId();
        assert transactionId != 0;
        setCurrentTimeStamp(transactionId);
        lastLsn = 0;
        
        if (!server.isReadOnly()) {
            if (getReadOnlyMode()) {
                snapshot = getTransactionManager().snapshotTransactions(this);
                oldestLsn = snapshot.getMinLsn();
            } else {
                oldestLsn = getLogManager().getCurrentLsn(); 
            }
            getTransactionManager().beginSession(this);
        }
    }

    private void finishTransaction(int commitOption) {
        // Returns leftover allocated pages and the freed runs to their segments before the commit
        // decision.
        flushExtents();
        boolean weaklyCommitted;
        // Nothing was logged, so no commit record is written and the commit is not weak.
        if (lastLsn == 0) {
            weaklyCommitted = false;
        } else {
            // Option 2 writes a commit record and flushes the log up to it, so the commit is
            // durable. Option 1 writes the commit record without the flush. Any other option ends
            // the transaction weakly, without writing a record.
            if (commitOption == 2) {
                long nextLSN = CommitRecord.logCommit(this);
                getLogManager().flushTo(nextLSN);
                weaklyCommitted = false;
            } else {
                if (commitOption == 1) {
                    CommitRecord.logCommit(this);
                }
                weaklyCommitted = true;
            }
        }
        // On a writable server the transaction manager is told the transaction ended, then the id,
        // LSNs and database hold are cleared for the next begin.
        if (!server.isReadOnly()) {
            notifyCommit(weaklyCommitted);
        }
        setLastLsn(0);
        oldestLsn = 0;
        setCurrentTimeStamp(0);
        if (database != null) {
            database.release();
        }
    }

    public void notifyCommit(boolean weakly) {
        getTransactionManager().endSession(this, weakly);
    }
    
    @Override
    public void commitCheckpoint(boolean downgradeLocks, int commitOption) {
        finishTransaction(commitOption);
        if (downgradeLocks && !server.isReadOnly()) {
            getLockManager().releaseAll(this);
        }
        server.transactionCheckpoints++;
        begin();
    }

    @Override
    public void commitPages(boolean commit, int commitOption) {
        // The id is read before finishTransaction resets it to 0, because the lock release needs
        // the id of the transaction that just ended.
        long id = getCurrentTimeStamp();
        finishTransaction(commitOption);
        snapshot = null;
        if (!server.isReadOnly()) {
            getLockManager().release(this, id);
        }
        if (commit) {
            server.transactionCommits++;
        } else {
            server.transactionRollbacks++;
        }
    }

    private void flushExtents() {
        flushExtentMap(allocatedExtents);
        flushExtentMap(freedExtents);
    }    
    
    private void flushExtentMap(Map<Segment, Segment.Extent> freePages) {
        // Temporary segments are skipped because allocatePage already handled their extents. The
        // map is cleared in every case.
        for (Map.Entry<Segment, Segment.Extent> entry : freePages.entrySet()) {
            Segment segment = entry.getKey(); 
            if (!segment.isTemporary()) {
                Segment.Extent extent = entry.getValue();
                segment.freeExtent(this, extent);
            }
        }
        freePages.clear();
    }

    public void park() {
        checkJoined();
        // The loop guards against park returning without unparkSession; only the flag ends the
        // wait.
        while (!wakeFlag) {
            LockSupport.park();
        }
    }
    
    /**
     * Returns the milliseconds left, and zero or less means the deadline passed. For example, with
     * 500 ms and a wake after 200 ms, it returns about 300.
     */
    public long parkFor(long millis) {
        checkJoined();
        long deadline = System.currentTimeMillis() + millis;
        while (!wakeFlag && millis > 0) {
            LockSupport.parkUntil(deadline);
            millis = deadline - System.currentTimeMillis();
        }
        return millis;
    }
    
    public void unparkSession() {
        // The flag is set before unpark so the parked thread sees it when it checks the loop
        // condition again.
        wakeFlag = true;
        LockSupport.unpark(getJoinedThread());
    }
    
    public void resumeWaiting() {
        // Clears the flag for the next wait, then throws through interruptAndThrow if an interrupt
        // is still counted.
        checkJoined();
        wakeFlag = false;
        if (waitCount.get() > 0) {
            interruptAndThrow();
        }
    }

    @Override
    public void doConnect(String userName, String password, String databaseName, boolean prechecked) {
        server.login(userName, password, databaseName, this, prechecked);
    }
    
    @Override
    public String authenticate(String databaseName, CallbackHandler callbackHandler) {
        String entry = server.getJavaAuthConfig();
       
        Subject subject = new Subject();
        MinetraDatabasePrincipal principal = new MinetraDatabasePrincipal(databaseName);
        subject.getPrincipals().add(principal);
        subject.getPublicCredentials().add(this);
        try {
            LoginContext context = new LoginContext(entry, subject, callbackHandler);
            context.login();
        } catch (LoginException le) {
            throw new MinetraException(MinetraException.AUTHENTICATION_ERROR, le);
        }
        MinetraNameHandlerIf handler = server.getNameHandler();
        if (handler == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "JAAS not enabled on this server");
        }
        String userName = handler.getUserName(subject);
        Set<String> groupNames = handler.getGroupNames(subject);
           
        ServerDatabase db = server.getDatabase(databaseName);
        long databasePage = db.getDatabasePageId();
        // A separate session creates the user if missing and brings its groups in line with the
        // subject. The whole transaction is retried after a deadlock, and the finally block rolls
        // back whatever is still open.
        DbSession session = server.createSession();
        session.setSessionName("JAAS login");
        session.setConnectionInfo(databasePage, 0, null);
        boolean deadlock;
        do {
            deadlock = false;
            session.begin();
            try {
                StoredDatabase dbRef = session.getCurrentDatabase();
                UserList userlist = (UserList) dbRef.getUserList();
                MinetraUserIf user = userlist.getUser(userName);
                if (user == null) {
                    user = userlist.addUser(userName, "JAASuser");
                }
                if (groupNames != null) {
                    // Groups the user has that are not in the subject's set are removed; the ones
                    // left in the set are added, and created first if absent. For example, user
                    // groups {a, b} and subject groups {b, c} give: a removed, b kept, c added. A
                    // null set leaves membership unchanged.
                    LinkedHashSet<String> desired = new LinkedHashSet<String>(groupNames);
                    Iterator<? extends MinetraGroupIf> groups = user.groups();
                    while (groups.hasNext()) {
                        MinetraGroupIf group = groups.next();
                        if (!desired.remove(group.getName())) {
                            groups.remove(); // not in desired set
                        }
                    }
                    if (!desired.isEmpty()) {
                        GroupList grouplist = (GroupList) dbRef.getGroupList();
                        for (String groupName : desired) {
                            MinetraGroupIf group = grouplist.getGroup(groupName);
                            if (group == null) {
                                group = grouplist.addGroup(groupName);
                            }
                            user.addGroup(group);
                        }
                    }
                }
                session.commit();
            } catch (MinetraDeadlockException xe) {
                deadlock = true;
            } finally {
                if (session.isOpen()) {
                    session.rollback();
                }
            }
        } while (deadlock);
              
        server.login(userName, "", databaseName, this, true);
        return userName;
    }
    
    @Override
    public boolean isPageLoaded(long id, int lockType) {
        // Mode 0 on a read-only server returns false without locking. Modes 1 and 2 need a
        // writable server, and any other mode throws before the lock manager is called.
        switch (lockType) {
            case 0: if (server.isReadOnly()) {
                return false;
            }
            break;
            case 1: 
            case 2: {
                server.checkWritable();
                break;
            }
            default: {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Lock mode = " + lockType);
            }
        }
        return getLockManager().acquire(this, id, lockType, waitOption);
    }
    
    public long logRecord(byte[] record, int length) {
        // Needs an active transaction id. After appending, lastLsn moves to the new record so the
        // next record points back to it.
        long transId = getCurrentTimeStamp();
        assert transId != 0;
        LogRecord.setTransactionId(record, transId);
        long lsn = getLogManager().appendRecord(record, length);
        setLastLsn(lsn);
        return lsn;
    }
    
    private long logNewPage(long pageid, byte[] newdata) {
        byte[] record = recordBuffer;
        // prevLSN links records into one backward chain per transaction, which onRollback and
        // xaPrepareImpl rely on through lastLsn.
        LogRecord.setPrevLSN(record, lastLsn);
        LogRecord.setPageId(record, pageid);
        int length = NewPageLogRecord.encodeLogRecord(record, newdata);
        return logRecord(record, length);
    }
    
    private long logPageChange(long pageid, byte[] newdata, byte[] olddata) {
        byte[] record = recordBuffer;
        LogRecord.setPrevLSN(record, lastLsn);
        LogRecord.setPageId(record, pageid);
        int length = PageUpdateLogRecord.encodeUpdate(record, newdata, olddata);
        
        return logRecord(record, length);
    }

    public byte[] getRecordBuffer(int size) {
        // The shared buffer is the same one logNewPage and logPageChange overwrite; larger sizes
        // get a fresh array.
        if (size <= recordBuffer.length) {
            return recordBuffer;
        } else {
            return new byte[size];
        }
    }

    @Override
    public void onRollback() {
        // The extent maps are cleared rather than flushed, then the chain is undone from lastLsn
        // back to 0. Any record carrying another transaction id stops the rollback with an error.
        allocatedExtents.clear();
        freedExtents.clear();
        long undoLSN = lastLsn;
        while (undoLSN != 0) {
            byte[] record = getLogManager().readRecord(undoLSN);
            long id = LogRecord.getTransactionId(record);
            if (id != getCurrentTimeStamp()) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log record " + Long.toHexString(undoLSN)
                    + " has transaction id " + id + " expected " + getCurrentTimeStamp());
            }
            long prevLSN = LogRecord.getPrevLSN(record);
            try {
                LogRecord.undoRecord(this, record, prevLSN);
            } catch (Exception e) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Corrupt log record at lsn " + Long.toHexString(undoLSN));
            }
            undoLSN = prevLSN;
        }
    }

    @Override
    public int xaPrepareImpl(Xid xid) {
        flushExtents();
        // A transaction that logged nothing answers XA_RDONLY. Otherwise an XID record is written
        // and the log is flushed up to it before XA_OK.
        if (lastLsn == 0) {
            return XAResource.XA_RDONLY;
        }
        long lsn = XidRecord.logXidRecord(this, xid);
        getLogManager().flushTo(lsn);
        return XAResource.XA_OK;
    }
    
    public boolean redoRecord(long lsn, byte[] record) {
        // lastLsn is set to the replayed record's LSN before redo, and any failure is reported
        // with that LSN.
        setLastLsn(lsn); 
        try {
            return LogRecord.redoRecord(this, record, lsn);
        } catch (Exception e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Corrupt log record at lsn " + lsn);
        }
    }
    
    private AbstractSegment createSegment(StoredDatabase database, String id, String path, long maxSize, boolean temporary) {
        // Needs a writable, non-replica server and an open transaction; the boolean becomes the
        // segment's temporary flag.
        server.checkWritable();
        server.checkNotReplica();
        checkOpen();
        ServerDatabase db = getDatabaseOf(database);
        Segment segment = db.createSegment(this, id, path, maxSize, temporary, false);
        return new LocalSegment(segment, this);
    }

    @Override
    public AbstractSegment lookupObject(StoredDatabase database, String id, String path, long maxSize) {
        // Passes false as the temporary flag.
        return createSegment(database, id, path, maxSize, false);
    }

    @Override
    public AbstractSegment createObject(StoredDatabase database, String id, String path, long maxSize) {
        // Passes true as the temporary flag.
        return createSegment(database, id, path, maxSize, true);
    }
    
    public void printSessionInfo(PrintWriter pw, BaseSession printSession) {
        pw.println("Session " + getSessionName());
        RemoteRequestHandler receiver = getStackContext();
        if (receiver != null) {
            receiver.printSessionInformation(pw);
        }
        pw.println("Connected as " + getUserName() + " to " + getDatabaseNameValue());
        Thread joinedThread = getJoinedThread();
        pw.println(joinedThread == null ? "Not joined by a thread" : "Joined by thread " + joinedThread);
        pw.println("Transaction id = " + getCurrentTimeStamp());
        boolean romode = getReadOnlyMode();
        // Sessions in read-only mode take no locks, so the lock dump is printed only otherwise.
        if (romode) {
            pw.println("read only mode (no locks)");
        } else {
            LockManager.dumpSession(this, pw, printSession, getPageManager());
        }
    }
    
    @Override
    public Federation getFederation() {
        checkDatabaseNotSet();
        return new DatabaseAdmin(this);
    }
    
    public int getWaitOption() {
        return waitOption;
    }

    public void setWaitOption(int option) {
        checkJoined();
        waitOption = option;
    }

    @Override
    public boolean applyReadOnlyMode(boolean mode) {
        // A replica always runs in read-only mode, whatever is requested.
        return mode || server.isReplica();
    }
    
    public void terminate() {
        // Throws if a transaction is still open.
        checkNotOpen();
    }

    @Override
    public void onInterrupt() {
        // Pins the session, counts the interrupt and wakes the parked thread, so its next
        // resumeWaiting throws.
        getLockManager().pin(this);
        waitCount.incrementAndGet();
        unparkSession();
    }
    
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        long lsn = getLogManager().getCurrentLsn();
        return new TimeStampImpl(lsn);
    }
    
    public boolean waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        // Only accepts a TimeStampImpl such as getUpdateTimeStamp returns, and waits on the server
        // until the log reaches that LSN or the timeout ends.
        TimeStampImpl ts = (TimeStampImpl) timeStamp;
        long lsn = ts.longValue();
        return server.waitForLsn(lsn, timeout);
    }

    @Override
    public long allocateSegment(AbstractSegment segmentRef, int valuesize, int options) {
        checkWritable();
        Segment segment = segmentRef.getSegmentStore();
        return ConcurrentBTreeIndex.createIndex(this, segment, valuesize, options);
    }

    @Override
    public ConcurrentIndexStore getSegmentImpl(long rootpage) {
        return new ConcurrentBTreeIndex(this, rootpage);
    }

    @Override
    public long[] getSegmentPages(AbstractSegment segmentRef) {
        checkWritable();
        Segment segment = segmentRef.getSegmentStore();
        return BTreeIndex.createIndex(this, segment);
    }

    @Override
    public IndexStore getIndexStore(long rootpage) {
        return new BTreeIndex(this, rootpage);
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String name) {
        sessionName = name;
    }

    @Override
    public void applyDebugMode(boolean objectLevel) {
        // Verification needs no active transaction, so the checkpoint manager cleans first and the
        // method throws if any session is still active. The check runs inside a transaction that
        // is always rolled back.
        server.getCheckpointManager().clean(server);
        if (server.getTransactionManager().hasActiveSessions()) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Active transaction in cleanliness checker");
        }
        PageVerifier checker = new PageVerifier(this);
        begin();
        try {
            checker.verify(objectLevel);
        } finally {
            rollback();
        }
    }

}
