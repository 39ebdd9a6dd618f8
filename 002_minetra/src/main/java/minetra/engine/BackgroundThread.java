package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * A background thread that runs indefinitely and will be terminated when the
 * server is shutdown. The thread waits for a new item to be returned and then
 * processes the item. Note that the rest of the database might run in suspend
 * mode which means the access to the database files is not allowed. When this
 * happens, the thread will wait until a neccesary locks are obtained.
 * 
 */
public abstract class BackgroundThread<T> implements Runnable {

	private final DatabaseServer server;
	private final DbSession session;
	private final Thread thread;
	private int suspendCount;
	private boolean idle;
	private boolean terminated;

	/**
	 * The session is initialized here and then left, so run can join it on the worker thread.
	 */
	public BackgroundThread(DatabaseServer server, String name) {
		this.server = server;
		this.session = server.createSession();
		session.setSessionName(name);
		session.setConnectionInfo(0, 0, null);
		session.leave();
		this.thread = server.newThread(this, name);
	}

	public final void start() {
		thread.start();
	}

	public final boolean isAlive() {
		return thread.isAlive();
	}

	public final void run() {
		try {
			session.join();
			while (true) {
				T item = nextItem();
				// Null means the thread was terminated. The finally marks termination even if
				// processing throws.
				if (item == null) {
					return;
				}
				processItem(item);
			}
		} finally {
			markTerminated();
		}
	}

	public void processItem(T item) {
		session.begin();
		handleItem(session, item);
		session.commit(0);
	}

	/**
	 * Waits for an unprocessed item to be returned from the specified
	 * server.
	 */
	private synchronized T nextItem() {
		while (!terminated) {
			// While suspended, fetchItem is not called; idle is set and waiters woken so suspend
			// can return.
			if (suspendCount == 0) {
				idle = false;
				T item = fetchItem(server);
				if (item != null) {
					return item;
				}
			} else {
				idle = true;
				notifyAll();
			}
			try {
				// After an empty fetch, fetchItem is retried only once suspend, resume or
				// termination notifies.
				wait();
			} catch (InterruptedException ie) {
				throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
			}
		}
		return null;
	}

	/**
	 * Returns the next unprocessed item from the specified server, or null if
	 * there is none.
	 */
	public abstract T fetchItem(DatabaseServer server);

	/**
	 * Handle the next item in the session.
	 */
	public abstract void handleItem(DbSession session, T item);

	/**
	 * Waits for the current item to be processed and prevents new item to be
	 * taken from server.
	 */
	public final synchronized void suspend() {
		// Suspensions nest, so each suspend needs a matching resume. Waits until the worker is
		// idle, terminated or dead; an interrupt is re-asserted afterwards.
		suspendCount++;
		notifyAll();
		boolean interrupted = false;
		while (!idle && !terminated && thread.isAlive()) {
			try {
				wait();
			} catch (InterruptedException ie) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	public final synchronized void resume() {
		suspendCount--;
		notifyAll();
	}

	/**
	 * Shuts down the thread.
	 */
	public final void terminate() {
		// Joins the worker, so calling this from the worker thread itself would never return.
		markTerminated();
		boolean interrupted = false;
		while (true) {
			try {
				thread.join();
				break;
			} catch (InterruptedException ie) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Marks the thread terminated but does not actually wait for thread to stop.
	 */
	public final void shutdown() {
		markTerminated();
	}

	private synchronized void markTerminated() {
		terminated = true;
		notifyAll();
	}

}
