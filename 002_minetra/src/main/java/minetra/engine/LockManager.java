package minetra.engine;

import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class LockManager {
	
	// SessionList stores all the (DbSession, RWLock) pairs.
	// It needs to be able to be used as the container for owners of a lock,
	// and as the container for locks owned by a session. This is why this
	// class has a double role. It is a link for both lists of lock owners, and
	// a link for lists of locks owned by a session.
	
	private static class SessionList {
		public DbSession session;
		public RWLock lock;
		public SessionList next;

		private SessionList() {
		}

		/**
		 * Pushes this entry onto the front of the session's owned-lock chain: 'lock' links to the
		 * lock previously first in that chain, and 'l' becomes the new first.
		 */
		public void set(DbSession s, RWLock l) {
			session = s;
			SessionLockInfo info = s.lockInfo;
			lock = SessionLockInfo.getOwnedLocks(info);
			SessionLockInfo.setOwnedLocks(info, l);
		}

		/**
		 * Copies only the session and its next owned lock; the owner-list 'next' link stays with
		 * this node.
		 */
		public void copyFrom(SessionList sl) {
			session = sl.session;
			lock = sl.lock;
		}
		
		public void clearSession() {
			session = null;
		}
		
		public StackTraceElement[] getStackTrace() {
			return null;
		}
	}

	// Read/write locks are kept in RWLock nodes. Each node heads the list
	// (implemented by SessionList) of the sessions owning the lock. If the
	// head has no session, the lock has no owner. A write lock has a single
	// owner. For an update lock the head holds the update lock and the other
	// owners hold read locks.
	//
	// Sessions waiting for a lock are queued through their SessionLockInfo.
	// The lock keeps the first and last waiter in a WaiterList, which is a
	// shared instance per lock type as long as no session is waiting.
	
	private static class RWLock extends SessionList {
		public final long id;
		public RWLock nextInBucket; // next lock in list of same chain
		private WaiterList waiters;

		public RWLock(long id, int type) {
			this.id = id;
			this.waiters = WaiterList.forType(type);
		}

		public final int getType() {
			return waiters.type;
		}
		
		public final void setType(int type) {
			if (hasNoWaiters()) {
				waiters = WaiterList.forType(type);
			} else {
				waiters.type = type;
			}
		}
		
		private boolean hasNoWaiters() {
			return waiters.isEmpty();
		}

		public final boolean isFree() {
			return session == null && hasNoWaiters();
		}

		public final boolean isHeldBy(DbSession s) {
			SessionList node = this;
			do {
				if (node.session == s) {
					return true;
				}
				node = node.next;
			} while (node != null);
			return false;
		}

		public final void enqueue(DbSession s, int type, long endOfTime, boolean alreadyOwned) {
			SessionLockInfo info = s.lockInfo;
			SessionLockInfo.setWaitingLock(info, this);
			SessionLockInfo.setEndTime(info, endOfTime);
			SessionLockInfo.setWaitType(info, type);

			if (hasNoWaiters()) {
				// A private WaiterList is created for the first waiter, so that its first and last
				// fields are never written into a shared instance.
				waiters = new WaiterList(getType());
				waiters.first = s;
				waiters.last = s;
				// the SessionLockInfo entry is already initialized to null for
				// the next and prev entries
			} else if (alreadyOwned) {
				// a session that already owns the lock and waits for an
				// upgrade gets priority over any other session
				SessionLockInfo.setNextSession(info, waiters.first);
				SessionLockInfo.setPrevSession(waiters.first.lockInfo, s);
				waiters.first = s;
			} else {
				SessionLockInfo.setPrevSession(info, waiters.last);
				SessionLockInfo.setNextSession(waiters.last.lockInfo, s);
				waiters.last = s;
			}
		}

		public final void dequeue(DbSession s) {
			SessionLockInfo info = s.lockInfo;
			DbSession next = SessionLockInfo.getNextSession(info);
			DbSession prev = SessionLockInfo.getPrevSession(info);

			SessionLockInfo.setWaitingLock(info, null);
			SessionLockInfo.setNextSession(info, null);
			SessionLockInfo.setPrevSession(info, null);

			if (next == null) {
				assert (waiters.last == s);
				waiters.last = prev;
			} else {
				SessionLockInfo.setPrevSession(next.lockInfo, prev);
			}

			if (prev == null) {
				assert (waiters.first == s);
				waiters.first = next;
			} else {
				SessionLockInfo.setNextSession(prev.lockInfo, next);
			}
			
			if (hasNoWaiters()) {
				// When the last waiter leaves, the lock goes back to the shared list for its
				// current type.
				waiters = WaiterList.forType(getType());
			}
		}

		private boolean canGrant(DbSession s, int type) {
			if (session == null)
				return true;
			switch (type) {
			case 0: // read
				// Read is compatible with read and update owners, but not with a write owner.
				return getType() != 1;
			case 1: // write
				// A write is granted to an owner only when it is the sole owner; with more owners
				// the session must wait.
				return next == null && session == s;
			case 2: // update
				// An update can join only a lock held purely for read, so there is at most one
				// update owner at a time.
				return getType() == 0;
			}
			return false;
		}

		public final boolean canAcquire(DbSession s, int type, boolean alreadyOwned) {
			if (!canGrant(s, type)) {
				return false;
			}
			if (alreadyOwned) {
				// if the lock can be granted to 's', it definitely is an
				// upgrade. that's the only type of access that 's' could
				// already have acquired.
				return true;
			}
			// check against any sessions waiting ahead of this session.
			// we can start this search at the back of the waiters queue
			// if 's' is not already on the waiters queue. that way we
			// won't have to walk the queue up to the point where 's' is.
			SessionLockInfo info = s.lockInfo;
			DbSession t;
			if (SessionLockInfo.getWaitingLock(info) == null)
				t = waiters.last;
			else
				t = SessionLockInfo.getPrevSession(info);
			while (t != null) {
				info = t.lockInfo;
				if (!SessionLockInfo.isDeadlocked(info)) {
					assert (SessionLockInfo.getWaitingLock(info) == this);
					if (type == 1 || SessionLockInfo.getWaitType(info) == 1
							|| (type == 2 && SessionLockInfo.getWaitType(info) == 2)) {
						return false;
					}
				}
				t = SessionLockInfo.getPrevSession(info);
			}
			return true;
		}

		// check if the lock can now be acquired by the first waiting session
		public final void wakeNextWaiter() {
			DbSession s = waiters.first;
			if (s != null) {
				SessionLockInfo info = s.lockInfo;
				int type = SessionLockInfo.getWaitType(info);
				if (canGrant(s, type)) {
					// we don't have to dequeue the session at this point.
					// that will be done by the session when it wakes up
					SessionLockInfo.getCondition(info).signal();
				}
			}
		}

		// if 's' is the head of the owner list and holds the lock for write or
		// update, downgrade the lock to read and wake the next waiter. returns
		// the next lock owned by 's'.
		public final RWLock removeSession(DbSession s) {
			SessionList node = this;
			// Only the head entry can hold write or update. Entries that are not the head hold
			// read locks and are left unchanged; the search only finds the next owned lock. 's'
			// must be on the list, or the search loop runs off its end.
			if (session == s) {
				int type = getType();
				if (type != 0) {
					setType(0);
					wakeNextWaiter();
				}
			} else {
				do {
					node = node.next;
				} while (node.session != s);
			}
			return node.lock;
		}

		// remove 's' from the owners of this lock, which may be found in the
		// head of the list or elsewhere in the list. if 's' is in the list
		// head, the second entry is moved into the head. otherwise the entry
		// where 's' was found is unlinked. returns the next lock owned by 's'.
		// if 's' is the only owner, the head's session is cleared.
		public final RWLock detachSession(DbSession s) {
			SessionList p, q, r;
			p = this.next;
			if (p == null) {
				// 's' is the only one left on the list
				assert (this.session == s);
				RWLock result = this.lock;
				this.clearSession();
				return result;
			}
			assert (getType() != 1);
			q = p.next;
			if (this.session == s) {
				// remove transaction in head
				this.setType(0);
				RWLock result = this.lock;
				// put second pair in front
				this.next = q;
				// copy saved session/lock pair
				this.copyFrom(p);
				return result;
			}
			if (p.session == s) {
				// link first pair with third pair, then
				// return saved lock from removed pair
				this.next = q;
				return p.lock;
			}
			r = q.next;
			// 's' must be an owner of this lock; otherwise the loop runs past the end of the list.
			while (q.session != s) {
				p = q;
				q = r;
				r = r.next;
			}
			p.next = q.next;
			return q.lock;
		}

		// print the sessions waiting for this lock, in queue order, leaving
		// out 's'.
		public final void dumpBlocked(PrintWriter pw, DbSession s) {
			boolean first = true;
			DbSession t = waiters.first;
			while (t != null) {
				if (t != s) {
					if (first) {
						pw.print("    blocks transaction:");
						first = false;
					}
					pw.print(' ');
					pw.print(t.getCurrentTimeStamp());
				}
				SessionLockInfo info = t.lockInfo;
				t = SessionLockInfo.getNextSession(info);
			}
			if (!first) {
				pw.println();
			}
		}
		
		public Map<Long, StackTraceElement[]> getOwners() {
			return null;
		}

		private static final class WaiterList {
			private static final WaiterList READ_LIST = new WaiterList(0);
			private static final WaiterList WRITE_LIST = new WaiterList(1);
			private static final WaiterList UPDATE_LIST = new WaiterList(2);
			
			public DbSession first;
			public DbSession last;
			public int type;
			
			public WaiterList(int type) {
				this.type = type;
			}
			
			public static WaiterList forType(int type) {
				switch (type) {
				case 0:
					return READ_LIST;
				case 1:
					return WRITE_LIST;
				case 2:
					return UPDATE_LIST;
				default:
					throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown lock type " + type);
				}
			}
			
			public boolean isEmpty() {
				assert (first == null) == (last == null);
				return first == null;
			}
		}

	}
	
	// SessionLockInfo holds the lock state of one session: the locks it owns,
	// the lock it waits for, its place in that lock's waiter queue and the
	// mode it waits for.
	// lock types: 0 = read, 1 = write, 2 = update.
	
	static final class SessionLockInfo {
		private final Condition condition;
		private RWLock ownedLocks;
		private RWLock waitingLock;
		private DbSession nextSession;
		private DbSession prevSession;
		private long endTime;
		private int type;
		private int pinCount;
		private boolean aborted;
		private boolean deadlocked;
		private long transactionId;

		private SessionLockInfo(Condition aCondition) {
			condition = aCondition;
		}

		public static long getEndTime(SessionLockInfo info) {
			return info.endTime;
		}

		public static long getTransactionId(SessionLockInfo info) {
			return info.transactionId;
		}

		public static RWLock getWaitingLock(SessionLockInfo info) {
			return info.waitingLock;
		}
		
		public static boolean setDeadlocked(SessionLockInfo info, boolean value) {
			info.deadlocked = value;
			return value;
		}

		public static Condition getCondition(SessionLockInfo info) {
			return info.condition;
		}
		
		public static boolean isDeadlocked(SessionLockInfo info) {
			return info.deadlocked;
		}

		public static int getPinCount(SessionLockInfo info) {
			return info.pinCount;
		}

		public static boolean isAborted(SessionLockInfo info) {
			return info.aborted;
		}

		public static RWLock getOwnedLocks(SessionLockInfo info) {
			return info.ownedLocks;
		}

		public static RWLock setOwnedLocks(SessionLockInfo info, RWLock lock) {
			info.ownedLocks = lock;
			return lock;
		}

		public static long setTransactionId(SessionLockInfo info, long value) {
			info.transactionId = value;
			return value;
		}

		public static int incrementPin(SessionLockInfo info) {
			return ++info.pinCount;
		}

		public static int decrementPin(SessionLockInfo info) {
			return --info.pinCount;
		}

		public static boolean setAborted(SessionLockInfo info, boolean value) {
			info.aborted = value;
			return value;
		}

		public static int getWaitType(SessionLockInfo info) {
			return info.type;
		}

		public static RWLock setWaitingLock(SessionLockInfo info, RWLock lock) {
			info.waitingLock = lock;
			return lock;
		}

		public static long setEndTime(SessionLockInfo info, long value) {
			info.endTime = value;
			return value;
		}

		public static int setWaitType(SessionLockInfo info, int value) {
			info.type = value;
			return value;
		}

		public static DbSession setNextSession(SessionLockInfo info, DbSession session) {
			info.nextSession = session;
			return session;
		}

		public static DbSession setPrevSession(SessionLockInfo info, DbSession session) {
			info.prevSession = session;
			return session;
		}

		public static DbSession getNextSession(SessionLockInfo info) {
			return info.nextSession;
		}

		public static DbSession getPrevSession(SessionLockInfo info) {
			return info.prevSession;
		}

	}


	/**
	 * Owner entry variant that records the stack trace of the acquiring session, shown in dumps
	 * and in lock exceptions.
	 */
	private static class SessionListWithStackTrace extends SessionList {
		private StackTraceElement[] stackTrace;

		private SessionListWithStackTrace() {
		}

		@Override
		public void set(DbSession s, RWLock l) {
			super.set(s, l);
			stackTrace = s.getStackTrace();
		}

		@Override
		public void copyFrom(SessionList sl) {
			super.copyFrom(sl);
			stackTrace = sl.getStackTrace();
		}
		
		@Override
		public void clearSession() {
			super.clearSession();
			stackTrace = null;
		}

		@Override
		public StackTraceElement[] getStackTrace() {
			return stackTrace;
		}
	}

	private static class RWLockWithStackTrace extends RWLock {
		private StackTraceElement[] stackTrace;
		
		public RWLockWithStackTrace(long id, int type) {
			super(id, type);
		}
		
		@Override
		public void set(DbSession s, RWLock l) {
			super.set(s, l);
			stackTrace = s.getStackTrace();
		}

		@Override
		public void copyFrom(SessionList sl) {
			super.copyFrom(sl);
			stackTrace = sl.getStackTrace();
		}
		
		@Override
		public void clearSession() {
			super.clearSession();
			stackTrace = null;
		}

		@Override
		public StackTraceElement[] getStackTrace() {
			return stackTrace;
		}
		
		@Override
		public Map<Long, StackTraceElement[]> getOwners() {
			// Keyed by session timestamp; entries with an empty session are skipped.
			Map<Long, StackTraceElement[]> result = new HashMap<Long, StackTraceElement[]>();
			SessionList tmp = this;
			do {
				DbSession s = tmp.session;
				if (s != null) {
					result.put(s.getCurrentTimeStamp(), tmp.getStackTrace());
				}
				tmp = tmp.next;
			} while(tmp != null);
			return Collections.unmodifiableMap(result);
		}
	}

	// RWLock instances are kept in hash chains entered by lock id
	// (which = page id). The table grows by linear hashing: one bucket is
	// split whenever the lock count reaches twice the bucket count.
	private final ReentrantLock mutex = new ReentrantLock();
	private int bucketCount = 16; // number of buckets in use
	private RWLock[] buckets = new RWLock[bucketCount]; // array to contain hash
														// chains
	private int lockCount; // current number of lock nodes
	private boolean storeStackTraceInLock;

	@Metric(index=0, name="read locks waited")
	private long readLocksWaited;
	
	@Metric(index=1, name="update locks waited")
	private long updateLocksWaited;
	
	@Metric(index=2, name="write locks waited")
	private long writeLocksWaited;
	
	@Metric(index=3, name="read locks granted")
	private long readLocksGranted;
	
	@Metric(index=4, name="update locks granted")
	private long updateLocksGranted;
	
	@Metric(index=5, name="write locks granted")
	private long writeLocksGranted;
	
	@Metric(index=6, name="deadlocks")
	private long deadlocks;
	
	public SessionLockInfo createLockInfo() {
		return new SessionLockInfo(mutex.newCondition());
	}
	
	private int bucketIndex(long id) {
		int mask = buckets.length - 1;
		int hash = ((int) id) & mask;
		// Buckets at or above bucketCount exist in the array but have not been split off yet. For
		// example, with a 32-slot array and bucketCount 17, id 20 masks to 20 and falls back to
		// bucket 4.
		if (hash >= bucketCount) {
			// this bucket has not been split yet: drop the highest bit of
			// the mask to use the bucket in the lower half
			hash &= (mask >> 1);
		}
		return hash;
	}
	
	private void growBuckets() {
		// split one bucket into the new bucket at index bucketCount,
		// doubling the bucket array first when all of it is in use
		
		int oldIndex = bucketIndex(bucketCount);
		int newIndex = bucketCount;
		if (bucketCount == buckets.length) {
			try {
				// OutOfMemory exception should be caught here
				int length = buckets.length << 1;
				// Shifting an array length past the int range gives a negative value; the table
				// then stops growing and the chains just get longer.
				if (length < 0) {
					// we can only use positive numbers as table indices
					return;
				}
				RWLock[] newBuckets = new RWLock[length];
				System.arraycopy(buckets, 0, newBuckets, 0, buckets.length);
				// the existing bucket array is only replaced after the new
				// one has been filled, so it stays in place on an OOM
				buckets = newBuckets;
			} catch (OutOfMemoryError oome) {
				// the lock manager keeps working with the old bucket array
				return;
			}
		}
		// bucketCount is raised before the relink loop so that bucketIndex sends the moved ids to
		// newIndex; raising it afterwards would move nothing.
		++bucketCount;
		// move the locks of the bucket being split that now hash to the new
		// bucket
		RWLock p, q, r;
		p = null;
		q = buckets[oldIndex];
		while (q != null) {
			r = q.nextInBucket;
			if (bucketIndex(q.id) == newIndex) {
				if (p == null) {
					buckets[oldIndex] = r;
				} else {
					p.nextInBucket = r;
				}
				q.nextInBucket = buckets[newIndex];
				buckets[newIndex] = q;
			} else {
				p = q;
			}
			q = r;
		}
	}
	
	private static DbSession chooseVictim(DbSession t1, DbSession t2) {
		SessionLockInfo t1Info = t1.lockInfo;
		SessionLockInfo t2Info = t2.lockInfo;
		long t1EndTime = SessionLockInfo.getEndTime(t1Info);
		long t2EndTime = SessionLockInfo.getEndTime(t2Info);
		if (t1EndTime == t2EndTime) {
			long t1TimeStamp = SessionLockInfo.getTransactionId(t1Info);
			if (t1TimeStamp == 0) {
				t1TimeStamp = t1.getCurrentTimeStamp();
			}
			long t2TimeStamp = SessionLockInfo.getTransactionId(t2Info);
			if (t2TimeStamp == 0) {
				t2TimeStamp = t2.getCurrentTimeStamp();
			}
			// On equal end times the session with the larger timestamp, which is the younger
			// transaction, is chosen as the victim. A saved transactionId keeps the age that a
			// session had as an earlier victim, so it is not picked again each time.
			return t1TimeStamp < t2TimeStamp ? t2 : t1;
		} else {
			// The session with the earlier deadline is chosen as the victim; on equal deadlines
			// the tie-break above applies.
			return t1EndTime <= t2EndTime ? t1 : t2;
		}
	}
	
	/**
	 * Walks the owners of the lock that 'current' waits for, recursing into owners that also wait.
	 * 'alternative' carries the victim chosen so far along the chain. Sessions already marked
	 * deadlocked are skipped, which also keeps the recursion from looping on a cycle.
	 */
	private void detectDeadlock(DbSession initiator, DbSession current, DbSession alternative) {
		SessionList l = SessionLockInfo.getWaitingLock(current.lockInfo);
		while (l != null) {
			DbSession t = l.session;
			if (t != current) {
				if (t == initiator) {
					// a cycle is detected. the initiating session should always
					// be eligible to get chosen as a victim
					++deadlocks;
					SessionLockInfo alternativeInfo = alternative.lockInfo;
					// consider the supplied alternative a potential target.
					SessionLockInfo.setDeadlocked(alternativeInfo, true);
					// If the initiator is the victim it is still running on this thread, so it
					// fails directly. Another victim is asleep and is signalled, then raises the
					// exception after it wakes.
					if (alternative == initiator) {
						RWLock lock = SessionLockInfo.getWaitingLock(alternativeInfo);
						throw new MinetraDeadlockException(lock.id, lock.getOwners());
					} else {
						SessionLockInfo.getCondition(alternativeInfo).signal();
					}
				} else if (t != null) {
					// t is another session
					SessionLockInfo aInfo = t.lockInfo;
					if ((SessionLockInfo.getWaitingLock(aInfo) != null) && (!SessionLockInfo.isDeadlocked(aInfo))) {
						// session t is also waiting for a lock. choose the
						// victim and follow the wait chain of session t.
						DbSession victim = chooseVictim(alternative, t);
						detectDeadlock(initiator, t, victim);
					}
				}
			}
			l = l.next;
		}
	}

	private void checkDeadlock(DbSession s) {
		detectDeadlock(s, s, s);
	}

	private static void checkSessionState(DbSession s) {
		SessionLockInfo info = s.lockInfo;
		if (SessionLockInfo.getPinCount(info) > 0) {
			s.interruptAndThrow();
		}
		if (SessionLockInfo.isAborted(info)) {
			throw new InternalFailure();
		}
	}

	// timeout is in milliseconds; 0 fails at once if the lock cannot be
	// granted, -1 waits indefinitely.
	private void waitForLock(DbSession s, RWLock l, int type, int timeout, boolean alreadyOwned) {
		if (l.canAcquire(s, type, alreadyOwned)) {
			return;
		}
		if (timeout == 0) {
			throw new MinetraLockNotGrantedException(l.id, l.getOwners());
		}
		switch(type) {
		case 0:
			++readLocksWaited;
			break;
		case 1:
			++writeLocksWaited;
			break;
		case 2:
			++updateLocksWaited;
			break;
		default:
			throw new MinetraException(MinetraException.INTERNAL_ERROR);
		}
		boolean indefinite = timeout == -1;
		long end = indefinite ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		// The session must be queued before checkDeadlock runs, because the cycle search follows
		// waitingLock, which enqueue sets.
		l.enqueue(s, type, end, alreadyOwned);
		try {
			checkDeadlock(s);
			SessionLockInfo info = s.lockInfo;
			// Wakeups can be spurious or triggered by pin or abort, so the grant check is repeated
			// after every wakeup.
			for (;;) {
				Condition condition = SessionLockInfo.getCondition(info);
				if (indefinite) {
					condition.awaitUninterruptibly();
				} else {
					try {
						if (!condition.awaitUntil(new Date(end))) {
							throw new MinetraLockNotGrantedException(l.id, l.getOwners());
						}
					} catch (InterruptedException e) {
						throw new MinetraLockNotGrantedException(l.id, l.getOwners(), e);
					}
				}
				// Pin and abort signal this condition, so those states are checked before the
				// session tries to take the lock.
				checkSessionState(s);
				if (SessionLockInfo.isDeadlocked(info)) {
					throw new MinetraDeadlockException(l.id, l.getOwners());
				}
				if (l.canAcquire(s, type, alreadyOwned)) {
					break;
				}
			}
		} finally {
			// The session leaves the queue on every exit path, whether it was granted, timed out,
			// aborted or deadlocked, so no stale waiter can block the lock.
			l.dequeue(s);
		}
	}
	
	private SessionList newSessionList() {
		return storeStackTraceInLock ? new SessionListWithStackTrace() : new SessionList();
	}

	// apply an upgrade of a lock already owned by 's'. for an update lock the
	// entry of 's' is swapped with the list head, so that the head holds the
	// session owning the update lock.
	private void upgradeLock(DbSession s, RWLock l, int type) {
		if (type == 2) {
			if (l.session != s) {
				SessionList node = l;
				do {
					node = node.next;
				} while (node.session != s);
				// save the entry of 's'
				SessionList node2 = newSessionList();
				// A temporary node is needed because both copies overwrite the session and lock of
				// their targets. Owned-lock chains stay valid since each entry keeps its own
				// session's next lock.
				node2.copyFrom(node);
				// move the list-head entry to where 's' was
				node.copyFrom(l);
				// store the tuple in the head
				l.copyFrom(node2);
			}
		}
		l.setType(type);
	}
	
	private void addSession(DbSession s, RWLock l, int type) {
		SessionList n;

		if (l.session == null) {
			assert (l.next == null);
			l.setType(type);
			n = l;
		} else {
			SessionList n2 = newSessionList();
			n2.next = l.next;
			l.next = n2;
			if (type == 2) {
				// an update on a lock will only be granted if it is already
				// being held for reading.
				assert (l.getType() == 0);
				l.setType(2);
				// The former head reader moves into the new node, and the head is then set to 's'
				// as the update holder.
				n2.copyFrom(l);
				n = l;
			} else {
				assert (type == 0);
				assert (l.getType() != 1);
				n = n2;
			}
		}

		n.set(s, l);
	}
	
	private boolean acquireOnLock(DbSession s, RWLock l, int type, int timeout) {
		// Returns true only when 's' gains a new entry in the owner list. Upgrades and requests
		// that are already satisfied return false.
		boolean alreadyOwned = l.isHeldBy(s);
		// if a session already owns the lock, we can silently return if even
		// one of the following conditions holds:
		//
		// lock was requested for read
		// lock is already owned for write
		// already owned by 's' for update and requested for update
		
		if (alreadyOwned) {
			if (type == 0) {
				// lock was requested for read of an already
				// owned page
				return false;
			}
			int lockType = l.getType();
			if (lockType == 1
					|| (type == 2 && lockType == 2 && l.session == s)) {
				// lock was acquired again for write, or
				// locked was acquired or upgraded already
				// for update for this particular session
				return false;
			}
		}
		// wait until the lock can be acquired. if the lock is already being
		// held by 's', the request is an upgrade.
		try {
			waitForLock(s, l, type, timeout, alreadyOwned);
			if (alreadyOwned) {
				// yes => upgrade mode to requested mode.
				upgradeLock(s, l, type);
			} else {
				addSession(s, l, type);
			}
		} finally {
			// Runs even if the wait fails, so a waiter blocked behind this request gets a chance
			// to proceed.
			l.wakeNextWaiter();
		}
		switch(type) {
		case 0:
			++readLocksGranted;
			break;
		case 1:
			++writeLocksGranted;
			break;
		case 2:
			++updateLocksGranted;
			break;
		default:
			throw new MinetraException(MinetraException.INTERNAL_ERROR);
		}
		return !alreadyOwned;
	}
	
	// acquire() attempts to acquire a lock on the page indicated for the
	// session specified, until a specified timeout occurs.
	//
	// timeout is in milliseconds. if it is 0, the caller does not want to
	// wait for the lock if it is already granted in a conflicting mode.
	// a timeout of -1 means infinite.
	//
	// returns true if the session did not own the lock before.
	
	public boolean acquire(DbSession s, long pageId, int type, int timeout) {
		mutex.lock();
		try {
			checkSessionState(s);
			int hash = bucketIndex(pageId);
			for (RWLock l = buckets[hash]; l != null; l = l.nextInBucket) {
				if (l.id == pageId) {
					// waits if necessary
					return acquireOnLock(s, l, type, timeout);
				}
			}
			// no lock exists yet for the page requested => add a new lock.
			RWLock l = storeStackTraceInLock ? new RWLockWithStackTrace(pageId, type) : new RWLock(pageId, type);
			// A new lock node is its own first owner entry, and it becomes the first lock in the
			// session's owned-lock chain.
			l.set(s, l);
			l.nextInBucket = buckets[hash];
			buckets[hash] = l;
			++lockCount;
			// Linear hashing keeps the load at about two locks per bucket: with 16 buckets, adding
			// the 32nd lock splits one bucket, so there are 17.
			if ((lockCount >> 1) >= bucketCount) {
				growBuckets();
			}
			return true;
		} finally {
			mutex.unlock();
		}
	}
	
	private void removeLock(RWLock l) {
		int hash = bucketIndex(l.id);
		RWLock p = buckets[hash];
		RWLock q = p.nextInBucket;
		if (p == l) {
			buckets[hash] = q;
		} else {
			for (;;) {
				RWLock r = q.nextInBucket;
				if (q == l) {
					p.nextInBucket = r;
					break;
				}
				p = q;
				q = r;
			}
		}
		--lockCount;
	}
	
	/**
	 * Drops every lock that 's' owns. Locks left without owners and waiters are removed from the
	 * hash table; the others wake their next waiter. This relies on the owned-lock chain ending in
	 * null.
	 */
	public void release(DbSession s, long tid) {
		SessionLockInfo info = s.lockInfo;
		RWLock l = SessionLockInfo.getOwnedLocks(info);
		if (l != null) {
			mutex.lock();
			do {
				// detachSession() may also return null
				RWLock nextLock = l.detachSession(s); 
				if (l.isFree()) {
					removeLock(l);
				} else {
					l.wakeNextWaiter();
				}
				l = nextLock;
			} while (l != null);
			// This unlock is not in a finally block, so an exception thrown inside the loop would
			// leave the mutex held.
			mutex.unlock();
			SessionLockInfo.setOwnedLocks(info, null);
		}
		if (SessionLockInfo.isDeadlocked(info)) {
			// the session was chosen as a deadlock victim: keep the id of
			// its first such transaction.
			if (SessionLockInfo.getTransactionId(info) == 0) {
				SessionLockInfo.setTransactionId(info, tid);
			}
			SessionLockInfo.setDeadlocked(info, false);
		} else {
			// abort or commit while normal, not waiting to resolve a deadlock.
			SessionLockInfo.setTransactionId(info, 0);
		}
	}
	
	public void clearTransactionId(DbSession s) {
		SessionLockInfo.setTransactionId(s.lockInfo, 0);
	}

	// downgrades the write and update locks that 's' holds as list head to
	// read locks.
	
	public void releaseAll(DbSession s) {
		SessionLockInfo info = s.lockInfo;
		RWLock l = SessionLockInfo.getOwnedLocks(info);
		if (l != null) {
			mutex.lock();
			do {
				// Each call returns the next owned lock, so the chain is walked while the lock
				// entries stay in place.
				l = l.removeSession(s);
			} while (l != null);
			mutex.unlock();
		}
		SessionLockInfo.setTransactionId(info, 0);
	}
	
	
	// a pinned session that waits for a lock is woken up and then calls
	// interruptAndThrow() on the session.
	
	public void pin(DbSession s) {
		mutex.lock();
		try {
			SessionLockInfo info = s.lockInfo;
			SessionLockInfo.incrementPin(info);
			// wake the session if it is waiting for a lock
			SessionLockInfo.getCondition(info).signal();
		} finally {
			mutex.unlock();
		}
	}
	
	public void unpin(DbSession s) {
		mutex.lock();
		try {
			SessionLockInfo.decrementPin(s.lockInfo);
		} finally {
			mutex.unlock();
		}
	}
	
	public void abort(DbSession s) {
		mutex.lock();
		try {
			SessionLockInfo info = s.lockInfo;
			SessionLockInfo.setAborted(info, true);
			SessionLockInfo.getCondition(info).signal();	
		} finally {
			mutex.unlock();
		}
	}
	
	public void clearAbort(DbSession s) {
		SessionLockInfo.setAborted(s.lockInfo, false);
	}
	
	private static void dumpLock(RWLock lock, PrintWriter pw, BaseSession printSession, BufferPool bufferPool) {
		pw.print(Long.toHexString(lock.id));
		pw.print(' ');
		PageBuffer pageImpl = bufferPool.lookupPage(lock.id);
		if (pageImpl == null) {
			pw.print("<not in cache>");
		} else {
			try {
				Page page = printSession.getPage(lock.id);
				PersistentObject.describePage(pw, page);
			} catch (Throwable t) {
				pw.print("<inaccessible>");
			}
		}
		pw.println();
	}

	private static char lockTypeChar(int type) {
		switch (type) {
		case 0:
			return 'R';
		case 1:
			return 'W';
		case 2:
			return 'U';
		}
		return '?';
	}

	public static void dumpSession(DbSession s, PrintWriter pw, BaseSession printSession, BufferPool bufferPool) {
		SessionLockInfo info = s.lockInfo;
		RWLock l = SessionLockInfo.getWaitingLock(info);
		if (l != null) {
			pw.println("waiting for lock:");
			pw.print("  ");
			pw.print(lockTypeChar(SessionLockInfo.getWaitType(info)));
			pw.print(' ');
			dumpLock(l, pw, printSession, bufferPool);
			int lockType = l.getType();
			dumpMode(pw, lockType);
			SessionList n;
			if (lockType == 2) {
				// only the list head holds the update lock, the other
				// owners hold read locks.
				dumpSessionEntry(pw, l);
				pw.println();
				dumpMode(pw, 0);
				n = l.next;
			} else {
				n = l;
			}
			dumpSessionList(pw, n);
		}
		pw.println("owns locks:");
		l = SessionLockInfo.getOwnedLocks(info);
		while (l != null) {
			int ourType;
			SessionList n;
			pw.print("  ");
			int lockType = l.getType();
			if (lockType == 2 && l.session != s) {
				// if the session that owns the update lock (l.session) is
				// not 's', the session 's' holds a read lock.
				ourType = 0;
			} else {
				ourType = lockType;
			}
			pw.print(lockTypeChar(ourType));
			pw.print(' ');
			dumpLock(l, pw, printSession, bufferPool);

			l.dumpBlocked(pw, s);
			
			// scan from the list head until a list entry is found for our
			// session.
			n = l;
			while (n != null) {
				if (n.session == s) {
					break;
				}
				n = n.next;
			}
			if (n != null) {
				StackTraceElement[] stackTrace = n.getStackTrace();
				if (stackTrace != null) {
					pw.println("  acquired:");
					for (StackTraceElement element : stackTrace) {
						pw.println("\tat " + element);
					}
				}
			}
			
			
			// ensure that lock list traversal stops when 's' is no longer on
			// the list.
			l = (n == null) ? null : n.lock;
		}
	}

	private static void dumpMode(PrintWriter pw, int lockType) {
		pw.print("  owned in mode ");
		pw.print(lockTypeChar(lockType));
		pw.print(" by transaction:");
	}

	private static void dumpSessionList(PrintWriter pw, SessionList n) {
		while (n != null) {
			dumpSessionEntry(pw, n);
			n = n.next;
		}
		pw.println();
	}

	private static void dumpSessionEntry(PrintWriter pw, SessionList n) {
		DbSession s = n.session;
		if (s != null) {
			pw.print(' ');
			pw.print(s.getCurrentTimeStamp());
		}
	}

	public boolean getStoreStackTraceInLock() {
		return storeStackTraceInLock;
	}

	public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
		this.storeStackTraceInLock = storeStackTraceInLock;
	}
}
