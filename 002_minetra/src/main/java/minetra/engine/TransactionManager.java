/*
 * Tracks the running sessions of a database server and derives from them two low-water marks: the
 * oldest LSN still needed and the oldest transaction id still in use. Read-write and read-only
 * sessions are kept in separate sets, each ordered both by oldest undo LSN and by transaction id,
 * so their minimums come from the first element. beginSession, endSession, the weak LSN methods
 * and onOldestLSNAdvanced recompute the marks when they may have moved. The marks only ever rise,
 * and a rise wakes threads waiting on the monitor and the segment cleaner. writeCheckpoint turns
 * the read-write set into a log record.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The TransactionManager keeps track of lsn's of running transactions.
 */
public final class TransactionManager {
    private final DatabaseServer server;

    /**
     * Written only under the monitor and only ever raised, but read without the lock. It is zero
     * until initialize runs, which getOldestLSN asserts against.
     */
    private volatile long oldestLSN;
    private volatile long oldestTransactionId;

    private final TransactionSet readWriteSessions = new TransactionSet();
    private final TransactionSet readOnlySessions = new TransactionSet();

    // Lowest undo LSNs of sessions that ended weakly; promoteWeakLSN moves the pending value into weakLSN.
    private long weakLSN = Long.MAX_VALUE;
    /**
     * Lowered by weak endSession calls just like weakLSN, reset by clearPendingWeakLSN, and copied
     * into weakLSN by promoteWeakLSN. Example: with weakLSN at 100, a clear followed by a weak end
     * at 150 gives a pending value of 150, and the promote then replaces 100 with 150, releasing
     * the older bound.
     */
    private long pendingWeakLSN = Long.MAX_VALUE;

    /**
     * When set, beginSession refuses new sessions; sessions already running are unaffected.
     */
    private boolean creationDisabled;
    private boolean terminated;

    public TransactionManager(DatabaseServer server) {
        this.server = server;
    }

    public void initialize() {
        weakLSN = Long.MAX_VALUE;
        pendingWeakLSN = Long.MAX_VALUE;
        recomputeOldestLSN();
        recomputeOldestTransactionId();
    }

    public void setCreationDisabled(boolean value) {
        creationDisabled = value;
    }

    /**
     * Register a new session as having started.
     */
    public void beginSession(DbSession session) {
        if (creationDisabled) {
            throw new MinetraException(MinetraException.SERVER_TERMINATED, "Cannot create new transactions");
        }

        boolean readonly = session.getReadOnlyMode();
        // A session's read-only mode, oldest LSN and timestamp must not change while it is
        // registered. The sorted sets find it by those values, and the removal in endSession
        // asserts success.
        TransactionSet set = readonly ? readOnlySessions : readWriteSessions;

        boolean wasEmpty;
        synchronized (this) {
            wasEmpty = set.isEmpty();
            set.add(session);
        }
        if (wasEmpty) {
            recomputeOldestLSN();
        }
    }

    /**
     * Unregister a session.
     *
     * If weakly is true, the oldest undo LSN of the session is kept in the weak LSNs.
     */
    public void endSession(DbSession session, boolean weakly) {
        boolean readonly = session.getReadOnlyMode();
        TransactionSet set = readonly ? readOnlySessions : readWriteSessions;

        // Read before the removal so that the same value decides both the weak LSNs and whether
        // the marks need recomputing.
        long oldestUndoLSN = session.getOldestLsn();

        synchronized (this) {
            set.remove(session);
            if (weakly) {
                if (oldestUndoLSN < weakLSN) {
                    weakLSN = oldestUndoLSN;
                }
                if (oldestUndoLSN < pendingWeakLSN) {
                    pendingWeakLSN = oldestUndoLSN;
                }
            }
            // Wakes threads in waitForNoSessions and waitForLSN.
            notifyAll();
        }

        // Only if this session was the oldest session does it change anything for our oldest LSN or oldest transaction id.
        if (oldestUndoLSN <= oldestLSN) {
            recomputeOldestLSN();
        }
        if (session.getCurrentTimeStamp() <= oldestTransactionId) {
            recomputeOldestTransactionId();
        }
    }

    public synchronized void clearPendingWeakLSN() {
        pendingWeakLSN = Long.MAX_VALUE;
    }

    /**
     * The previous weak LSN is the one that may be bounding oldestLSN. Replacing it can raise the
     * mark only when it was at or below the mark.
     */
    public void promoteWeakLSN() {
        long previous = weakLSN;
        synchronized (this) {
            weakLSN = pendingWeakLSN;
        }
        if (previous <= oldestLSN) {
            recomputeOldestLSN();
        }
    }

    /**
     * Gets the oldest lsn of all active transactions.
     *
     * @return the oldest lsn
     */
    public long getOldestLSN() {
        long lsn = oldestLSN;
        assert lsn != 0;
        return lsn;
    }

    /**
     * Blocks until oldestLSN has moved past lsn: waiting for 500 returns once the mark is 501 or
     * more. An interrupt does not end the wait but is restored on return, and terminate makes the
     * wait throw.
     */
    public synchronized void waitForLSN(long lsn) {
        boolean interrupted = false;
        while (lsn >= oldestLSN) {
            if (terminated) {
                throw new MinetraException(MinetraException.SERVER_TERMINATED);
            }
            try {
                wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hook for informing the transaction manager that an oldest undo LSN has advanced.
     *
     * @param previousOldestUndoLSN the previous oldest LSN (from our pov)
     */
    public void onOldestLSNAdvanced(long previousOldestUndoLSN) {
        // Recomputes only if the old value could have been what held oldestLSN down.
        if (previousOldestUndoLSN <= oldestLSN) {
            recomputeOldestLSN();
        }
    }

    /**
     * Recomputes the lsn of the oldest active transaction.
     */
    private void recomputeOldestLSN() {
        // Fetched outside the monitor. The minimum then folds in the weak LSN and the first undo
        // LSN of each session set, where an empty set contributes Long.MAX_VALUE.
        long lsn = server.getOldestUndoLsn();

        synchronized (this) {
            if (weakLSN < lsn) {
                lsn = weakLSN;
            }
            long readwriteLSN = readWriteSessions.minUndoLSN();
            if (readwriteLSN < lsn) {
                lsn = readwriteLSN;
            }
            long readonlyLSN = readOnlySessions.minUndoLSN();
            if (readonlyLSN < lsn) {
                lsn = readonlyLSN;
            }
        }

        // Without any undo LSN, the last lsn is used.
        if (lsn == Long.MAX_VALUE) {
            lsn = server.getLastLsn();
        }

        boolean changed;
        synchronized (this) {
            // A lower result is ignored, so oldestLSN never moves back.
            changed = lsn > oldestLSN;
            if (changed) {
                oldestLSN = lsn;
                notifyAll(); // to wake up waiters
            }
        }
        if (changed) {
            cleanSegments();
        }
    }

    private synchronized void recomputeOldestTransactionId() {
        long id;

        synchronized (this) {
            id = readOnlySessions.minTransactionId();
            // On a replica, only read-only sessions bound the oldest transaction id.
            if (!server.isReplica()) {
                long readwriteId = readWriteSessions.minTransactionId();
                if (readwriteId < id) {
                    id = readwriteId;
                }
            }
        }

        if (id == Long.MAX_VALUE) {
            // Without any sessions, the oldest transaction id is the next transaction id.
            id = server.getNextTransactionId();
        }

        boolean changed;
        synchronized (this) {
            // As with the LSN, a lower id is ignored so the mark never moves back.
            changed = id > oldestTransactionId;
            if (changed) {
                oldestTransactionId = id;
            }
        }
        if (changed) {
            cleanSegments();
        }
    }

    /**
     * Asks the segment cleaner, if there is one, to clean.
     */
    private void cleanSegments() {
        SegmentCleaner segmentCleaner = server.getCheckpointManager();
        if (segmentCleaner != null) {
            segmentCleaner.wakeUp();
        }
    }

    public long getOldestTransactionId() {
        return oldestTransactionId;
    }

    /**
     * The last LSN is read under the same lock as the session list, so no session can join or
     * leave between the two reads. The capacity is at least 1 even when there are no read-write
     * sessions.
     */
    public synchronized TransactionSnapshot snapshotTransactions(final DbSession skip) {
        TransactionSnapshot info = new TransactionSnapshot(Math.max(1, readWriteSessions.size()));
        for (DbSession t : readWriteSessions) {
           info.add(t);
        }

        long lsn = server.getLastLsn();
        info.setCurrentLsn(lsn);
        return info;
    }

    /**
     * Writes a checkpoint record with the transactions whose undo LSN lies before the given redo LSN.
     *
     * @return the lsn of the checkpoint
     */
    public long writeCheckpoint(long systemRedoLSN) {
        int cpLength;
        byte[] cpRec;
        synchronized (this) {
            // A first pass counts the qualifying sessions to size the record. The record has 9
            // header bytes, with the redo LSN written at offset 1 after the first byte, plus 24
            // bytes per session for transaction id, undo LSN and most recent LSN.
            int numTrans = 0;
            for (DbSession t : readWriteSessions) {
                long undoLSN = t.getOldestLsn();
                assert undoLSN != 0;

                if (undoLSN < systemRedoLSN) {
                    numTrans++;
                }
            }

            cpRec = new byte[9 + numTrans * 24];
            LogRecord.setType(cpRec, 1);
            Page.writeLong(cpRec, 1, systemRedoLSN);
            cpLength = 9;

            for (DbSession t : readWriteSessions) {
                long undoLSN = t.getOldestLsn();
                assert undoLSN != 0;

                if (undoLSN < systemRedoLSN) {
                    long mostRecentLSN = t.getLastLsn();
                    // Sessions without a last LSN are counted in the first pass but not written,
                    // so cpLength can end below the array size. Example: three sessions, two below
                    // the redo LSN and one of those without a last LSN, give a 57-byte array of
                    // which only 33 bytes are appended.
                    if (mostRecentLSN != 0) {
                        long transId = t.getCurrentTimeStamp();
                        assert transId != 0;

                        Page.writeLong(cpRec, cpLength, transId);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, undoLSN);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, mostRecentLSN);
                        cpLength += 8;
                    }
                }
            }
        }

        // Since we are outside of the synchronized block, other transactions may start while we are writing
        // the checkpoint.
        return server.getLogManager().appendRecord(cpRec, cpLength);
    }

    /**
     * Does the database have currently active sessions?
     */
    public synchronized boolean hasActiveSessions() {
        return !readWriteSessions.isEmpty() || !readOnlySessions.isEmpty();
    }

    /**
     * Woken by the notifyAll in endSession; terminate does not end this wait.
     */
    public synchronized void waitForNoSessions() {
        boolean interrupted = false;
        while (hasActiveSessions()) {
            try {
                 wait();
            }
            catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes callers of waitForLSN throw SERVER_TERMINATED, while waitForNoSessions keeps waiting.
     */
    public synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    public void printSessionInformation(PrintWriter pw) {
        List<DbSession> sessions = new ArrayList<>();

        // The sessions are copied under the monitor so that printing runs without holding it.
        synchronized (this) {
            for (DbSession s : allSessions()) {
                sessions.add(s);
            }
        }

        // A read-only debug session is opened for the printing and always rolled back. A failed
        // assertion while printing a session is rethrown as an INTERNAL_ERROR.
        BaseSession printSession = server.createSession();
        printSession.setSessionName("debug");
        printSession.setReadOnlyMode(true);
        printSession.setConnectionInfo(0L, 0, null);
        printSession.begin();
        try {
            for (DbSession s : sessions) {
                s.printSessionInfo(pw, printSession);
                pw.println();
            }
            pw.flush();
        }
        catch (AssertionError e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Failed assertion in printSessionInformation");
        }
        finally {
            printSession.rollback();
        }
    }

    /**
     * Iterates the read-write sessions, then the read-only ones, each in undo LSN order. The sets
     * are not locked here, so callers hold the monitor.
     */
    private IterableIterator<DbSession> allSessions() {
        return new ReadOnlyIterator<DbSession>() {
            private Iterator<DbSession> current = readWriteSessions.iterator();
            private boolean switchedToReadOnly;

            @Override
            public boolean hasNext() {
                if (current.hasNext()) {
                    return true;
                }
                if (switchedToReadOnly) {
                    return false;
                }
                current = readOnlySessions.iterator();
                switchedToReadOnly = true;
                return current.hasNext();
            }

            @Override
            public DbSession next() {
                return current.next();
            }
        };
    }

    /**
     * Holds the same sessions in two sorted sets, one ordered by oldest undo LSN and one by
     * transaction id, so each minimum is the first element. add and remove keep both sets in step
     * and assert that each change succeeded.
     */
    private final static class TransactionSet implements Iterable<DbSession> {
        private final SortedSet<DbSession> byLSN = new TreeSet<>(lsnComparator);
        private final SortedSet<DbSession> byId = new TreeSet<>(idComparator);

        public void add(DbSession item) {
            boolean added = byLSN.add(item);
            assert added;
            added = byId.add(item);
            assert added;
        }

        public void remove(DbSession item) {
            boolean removed = byLSN.remove(item);
            assert removed;
            removed = byId.remove(item);
            assert removed;
        }

        public boolean isEmpty() {
            final boolean empty = byLSN.isEmpty();
            assert byId.isEmpty() == empty;
            return empty;
        }

        public int size() {
            final int size = byLSN.size();
            assert byId.size() == size;
            return size;
        }

        @Override
        public Iterator<DbSession> iterator() {
            return byLSN.iterator();
        }

        public long minUndoLSN() {
            if (byLSN.isEmpty()) {
                return Long.MAX_VALUE;
            }
            // The first session in this set has the lowest undo LSN. An empty set gives
            // Long.MAX_VALUE so that it never lowers a minimum.
            return byLSN.first().getOldestLsn();
        }

        public long minTransactionId() {
            if (byId.isEmpty()) {
                return Long.MAX_VALUE;
            }
            return byId.first().getCurrentTimeStamp();
        }

        private final static Comparator<DbSession> lsnComparator = new Comparator<DbSession>() {
            @Override
            public int compare(DbSession s1, DbSession s2) {
                if (s1 == s2) {
                    return 0;
                }
                long lsn1 = s1.getOldestLsn();
                long lsn2 = s2.getOldestLsn();
                if (lsn1 == lsn2) {
                    // Sessions with equal undo LSNs are ordered by their id.
                    return idComparator.compare(s1, s2);
                }
                return lsn1 < lsn2 ? -1 : 1;
            }
        };

        private final static Comparator<DbSession> idComparator = new Comparator<DbSession>() {
            @Override
            public int compare(DbSession s1, DbSession s2) {
                if (s1 == s2) {
                    // Avoid failing the assert below.
                    return 0;
                }
                long id1 = s1.getCurrentTimeStamp();
                long id2 = s2.getCurrentTimeStamp();
                // Two distinct sessions with the same timestamp fail this assertion, so timestamps
                // must be unique among the sessions in a set.
                assert id1 != id2;
                return id1 < id2 ? -1 : 1;
            }
        };
    }

}
