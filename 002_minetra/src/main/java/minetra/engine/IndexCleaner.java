/*
 * Runs a background thread that purges B-tree index pages queued by sessions. Page ids wait in a
 * LinkedHashSet, so duplicates collapse and pages are handled oldest first; a page leaves the set
 * only after its purge.
 */
package minetra.engine;

import java.util.LinkedHashSet;

public final class IndexCleaner extends BackgroundThread<Long> {
	private final LinkedHashSet<Long> pendingPageIds=new LinkedHashSet<Long>();

	public IndexCleaner(DatabaseServer server) {
		super(server,"index cleaner");
	}

	private synchronized void queuePage(long pageid) {
		pendingPageIds.add(pageid);
		// Wakes any thread waiting on this object for new pages.
		notifyAll();
	}

	private synchronized void removePage(long pageid) {
		pendingPageIds.remove(pageid);
	}

	@Override
	public Long fetchItem(DatabaseServer server) {
		assert Thread.holdsLock(this);
		if( pendingPageIds.isEmpty() ) {
			return null;
		}
		// Hands out the oldest queued page without removing it; the page is removed only after
		// handleItem has cleaned it.
		return pendingPageIds.iterator().next();
	}

	@Override
	public void handleItem(DbSession session,Long nextTask) {
		long pageid=nextTask.longValue();
		ConcurrentBTreeIndex.purgeIndexPage(session,pageid);
		removePage(pageid);
	}

	public synchronized void clearPending() {
		pendingPageIds.clear();
	}

	public static void schedulePage(DbSession session,long pageid) {
		IndexCleaner cleaner=session.getKernel().getCleaner();
		// Pages are queued only while the cleaner thread is running; unschedulePage needs no such
		// check.
		if( cleaner!=null && cleaner.isAlive() ) {
			cleaner.queuePage(pageid);
		}
	}

	public static void unschedulePage(DbSession session,long pageid) {
		IndexCleaner cleaner=session.getKernel().getCleaner();
		if( cleaner!=null ) {
			cleaner.removePage(pageid);
		}
	}
}
