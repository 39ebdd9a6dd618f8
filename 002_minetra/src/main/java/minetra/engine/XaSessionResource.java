/*
 * Adapts MineTra sessions to the XA resource contract and to plain local transactions, using the
 * same credentials for both. One lazily connected session serves local transactions, while each XA
 * branch gets its own session from the registry, which is then looked up by Xid. The shared field
 * activeSession marks which session is in use. beginLocalTx and start set it; commitLocalTx,
 * rollbackLocalTx and end clear it. getSession fails while it is null. An XA branch runs start,
 * then end, then prepare and commit, or rollback.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.error.MinetraException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Wrapper around MineTra session that acts as a resource factory for XA.
 */
public class XaSessionResource implements TransactionalResourceIf {

	/** Used to access other sessions. */
	private final XaSessionRegistry sessionFactory;
	/**
	 * Session used for local (non-XA) transactions.
	 */
	private BaseSession localSession;
	/**
	 * MineTra session that is currently reading/writing.
	 */
	private BaseSession activeSession;
	/** Login credentials. */
	private final String userName, password, databaseName;

	/** Wait option to use when starting a transaction. */
	private int waitOption = -1;
	/** Read only mode indicator to use when starting a transaction. */
	private boolean readOnlyMode;

	/**
	 * Only stores the credentials; no session is created or connected until the first local
	 * transaction.
	 */
	public XaSessionResource(final XaSessionRegistry sessionFactory, final String user,
			final String pw, final String db) {
		this.sessionFactory = sessionFactory;
		userName = user;
		password = pw;
		databaseName = db;
	}

	/**
	 * Returns (and if needed creates) the local session.
	 */
	private BaseSession getLocalSession() {
		// Created and connected once, then reused by every later local transaction.
		if (localSession == null) {
			localSession = sessionFactory.createSession();
			localSession.connect(userName, password, databaseName);
		}
		return localSession;
	}

	/**
	 * Null before any begin or start, and again after a local commit or rollback or after end, so
	 * callers get NO_TRANSACTION_ACTIVE.
	 */
	private BaseSession getActiveSession() {
		if (activeSession == null) {
			throw new MinetraException(MinetraException.NO_TRANSACTION_ACTIVE);
		} else {
			return activeSession;
		}
	}

	@Override
	public void destroy() {
		// Only the local session is cleaned up here; if it is still open, it is joined before the
		// rollback and then terminated.
		if (localSession != null) {
			if (localSession.isOpen()) {
				localSession.join();
				localSession.rollback();
			}
			localSession.terminate();
		}
	}

	@Override
	public void setWaitOption(final int waitOption) {
		this.waitOption = waitOption;
	}

	@Override
	public void setReadOnlyMode(final boolean readOnly) {
		readOnlyMode = readOnly;
	}

	@Override
	public MinetraSessionIf getSession() {
		return getActiveSession();
	}

	/**
	 * Begins a transaction without using XA.
	 */
	@Override
	public void beginLocalTx() {
		// The session is joined before its settings change and is left in the finally block even
		// if begin throws; activeSession is set only after begin succeeds.
		final BaseSession session = getLocalSession();
		session.join();
		try {
			session.setWaitOption(waitOption);
			session.setReadOnlyMode(readOnlyMode);
			session.begin();
		} finally {
			session.leave();
		}
		activeSession = session;
	}

	/**
	 * Commits a transaction that is not using XA.
	 */
	@Override
	public void commitLocalTx() {
		final BaseSession session = getLocalSession();
		session.join();
		try {
			session.commit();
		} finally {
			session.leave();
		}
		// Not reached if commit throws, so activeSession then keeps pointing at the local session.
		activeSession = null;
	}

	/**
	 * Rolls back a transaction that is not using XA.
	 */
	@Override
	public void rollbackLocalTx() {
		final BaseSession session = getLocalSession();
		session.join();
		try {
			session.rollback();
		} finally {
			session.leave();
		}
		activeSession = null;
	}

	@Override
	public void start(Xid xid, int flags) throws XAException {
		BaseSession session;
		if (activeSession != null) {
			// Starting a branch while a local transaction is active gives XAER_OUTSIDE; starting
			// while another branch is active gives XAER_PROTO.
			final int code = activeSession == localSession ? XAException.XAER_OUTSIDE : XAException.XAER_PROTO;
			throw new XAException(code);
		} else if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME) {
			// Reuse the same session
			session = sessionFactory.endSession(xid, false);
		} else {
			// The wait and read-only options are applied before connect and begin. On a runtime
			// failure the Xid is ended and the session terminated before the exception is
			// rethrown.
			session = sessionFactory.beginSession(xid);
			try {
				session.setWaitOption(waitOption);
				session.setReadOnlyMode(readOnlyMode);
				session.connect(userName, password, databaseName);
				session.begin();
			} catch (final RuntimeException e) {
				sessionFactory.endSession(xid, true);
				session.terminate();
				throw e;
			}
			session.leave();
		}
		// Each start increments the join count and the matching end decrements it.
		session.incrementJoinCount();
		activeSession = session;
	}

	@Override
	public void end(Xid xid, int flags) throws XAException {
		// Calling end with no active branch is silently ignored.
		if (activeSession == null) {
			return;
		}
		if (activeSession == localSession) {
			throw new XAException(XAException.XAER_OUTSIDE);
		}
		activeSession.decrementJoinCount();
		activeSession = null;
	}

	@Override
	public void commit(Xid xid, boolean onePhase) throws XAException {
		// If commit fails, the session is rolled back and the failure is reported as XA_RBROLLBACK
		// for one-phase or XA_HEURRB for two-phase, with the cause attached; the finally block
		// terminates the session in every case.
		final BaseSession session = sessionFactory.endSession(xid, true);
		session.join();
		try {
			session.commit();
		} catch (final Exception e) {
			session.rollback();
			final int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
			final XAException xa = new XAException(code);
			xa.initCause(e);
			throw xa;
		} finally {
			session.terminate();
		}
	}

	@Override
	public void rollback(Xid xid) throws XAException {
		final BaseSession session = sessionFactory.endSession(xid, true);
		session.join();
		try {
			session.rollback();
		} finally {
			session.terminate();
		}
	}

	@Override
	public void forget(Xid xid) throws XAException {
		sessionFactory.endSession(xid, true);
	}

	@Override
	public int getTransactionTimeout() throws XAException {
		// Timeouts are not supported: the timeout always reads 0, and setTransactionTimeout always
		// returns false.
		return 0;
	}

	@Override
	public boolean isSameRM(XAResource xares) throws XAException {
		if (xares instanceof XaSessionResource) {
			// Two wrappers count as the same resource manager only when they share the same
			// registry instance.
			return ((XaSessionResource) xares).sessionFactory == sessionFactory;
		} else {
			return false;
		}
	}

	@Override
	public int prepare(Xid xid) throws XAException {
		final BaseSession session = sessionFactory.endSession(xid, false);
		session.join();
		try {
			// status starts at -1, so an exception from xaPrepare also counts as not XA_OK. Any
			// non-XA_OK result ends the Xid and rolls back and terminates the session, and a
			// caught exception is rethrown as XA_RBROLLBACK.
			int status = -1;
			Exception exception = null;
			try {
				status = session.xaPrepare(xid);
			} catch (Exception e) {
				exception = e;
			}
			if (status != XAResource.XA_OK) {
				sessionFactory.endSession(xid, true);
				session.rollback();
				session.terminate();
			}
			if (exception != null) {
				// Preparing did not complete properly.
				final XAException xa = new XAException(XAException.XA_RBROLLBACK);
				xa.initCause(exception);
				throw xa;
			}
			return status;
		} finally {
			session.leave();
		}
	}

	@Override
	public Xid[] recover(int n) throws XAException {
		// Always reports no in-doubt branches.
		return new Xid[0];
	}

	@Override
	public boolean setTransactionTimeout(int arg) throws XAException {
		return false;
	}

}
