/*
 * Runs a background worker over extent tree segments, kept in two priority queues ordered by
 * pending LSN: one for persistent segments and one for temporary segments. fetchItem hands out a
 * queue head only once it is ready. A persistent segment is ready when its LSN is below the
 * server's oldest LSN, and a temporary segment is ready when its LSN is below the current LSN.
 * Persistent segments are checked first. handleItem then calls refreshQueueHead on the fetched
 * segment. Both queues are guarded by this object's monitor. Every change to them calls notifyAll,
 * so a thread blocked in clean can recheck readiness.
 */
package minetra.engine;

import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

public final class SegmentCleaner extends BackgroundThread<ExtentTreeSegment>
{
	/**
	 * Sorts segments by ascending pending LSN, so peek always yields the lowest one. For example,
	 * LSN 40 comes before LSN 75. A pending LSN of 0 is ruled out by the assertions.
	 */
	private static final Comparator<ExtentTreeSegment> COMPARATOR = new Comparator<ExtentTreeSegment>()
	{
		public int compare(final ExtentTreeSegment segment1, final ExtentTreeSegment segment2)
		{
			assert segment1 != segment2;

			final long lsn1 = segment1.getPendingLSN();
			assert lsn1 != 0L;

			final long lsn2 = segment2.getPendingLSN();
			assert lsn2 != 0L;

			if (lsn1 == lsn2)
			{
				return 0;
			}

			return (lsn1 < lsn2) ? -1 : 1;
		}
	};

	private final Queue<ExtentTreeSegment> persistentQueue;

	private final Queue<ExtentTreeSegment> temporaryQueue;

	public SegmentCleaner(final DatabaseServer server)
	{
		super(server, "segment cleaner");

		persistentQueue = new PriorityQueue<ExtentTreeSegment>(11, COMPARATOR);
		temporaryQueue = new PriorityQueue<ExtentTreeSegment>(11, COMPARATOR);
	}

	/**
	 * {@inheritDoc}
	 * @see minetra.engine.BackgroundThread#fetchItem(minetra.engine.DatabaseServer)
	 */
	@Override
	public ExtentTreeSegment fetchItem(final DatabaseServer server)
	{
		// The caller must already hold this monitor. notifyAll is needed because removing a ready
		// head can end the wait in waitWhileReady.
		assert Thread.holdsLock(this);

		if (hasReadyPersistent(server))
		{
			notifyAll();

			return persistentQueue.remove();
		}

		if (hasReadyTemporary(server))
		{
			notifyAll();

			return temporaryQueue.remove();
		}

		return null;
	}

	private boolean hasReadyPersistent(final DatabaseServer server)
	{
		return !persistentQueue.isEmpty() && persistentQueue.peek().getPendingLSN() < server.getOldestLsn();
	}

	private boolean hasReadyTemporary(final DatabaseServer server)
	{
		return !temporaryQueue.isEmpty() && temporaryQueue.peek().getPendingLSN() < server.getCurrentLsn();
	}

	/**
	 * {@inheritDoc}
	 * @see minetra.engine.BackgroundThread#handleItem(minetra.engine.DbSession, minetra.engine.ExtentTreeSegment)
	 */
	@Override
	public void handleItem(final DbSession session, final ExtentTreeSegment segment)
	{
		segment.refreshQueueHead(session);
	}

	/**
	 * A temporary segment may come from any server. A persistent segment is asserted not to belong
	 * to a replica.
	 */
	public synchronized void enqueue(final ExtentTreeSegment segment)
	{
		assert segment.getPendingLSN() != 0L;

		if (segment.isTemporary())
		{
			temporaryQueue.add(segment);
		}
		else
		{
			assert !segment.getServer().isReplica();

			persistentQueue.add(segment);
		}

		notifyAll();
	}

	/**
	 * Flushes the log first. It then waits until no segment is ready, and rechecks while the
	 * worker is suspended. The loop repeats when a segment became ready between the wait and the
	 * suspend.
	 */
	public void clean(final DatabaseServer server)
	{
		server.getLogManager().flush();
		boolean hasSegment;
		do
		{
			waitWhileReady(server);
			suspend();
			synchronized (this)
			{
				hasSegment = hasReadySegments(server);
			}
			resume();
		}
		while (hasSegment);
	}

	private synchronized void waitWhileReady(final DatabaseServer server)
	{
		boolean interrupted = false;
		// An interrupt does not end the wait. It is only recorded here and restored on the thread
		// afterwards.
		while (hasReadySegments(server))
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}

		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

	private boolean hasReadySegments(final DatabaseServer server)
	{
		return hasReadyPersistent(server) || hasReadyTemporary(server);
	}

	/**
	 * The worker is suspended around the removal, and notifyAll lets any waiter in clean recheck
	 * the queues.
	 */
	public void dequeue(final ExtentTreeSegment segment)
	{
		suspend();
		synchronized (this)
		{
			if (segment.isTemporary())
			{
				removeFromQueue(temporaryQueue, segment);
			}
			else
			{
				removeFromQueue(persistentQueue, segment);
			}

			notifyAll();
		}
		resume();
	}

	private void removeFromQueue(final Queue<ExtentTreeSegment> queue, final ExtentTreeSegment segment)
	{
		// removeAll with a singleton drops every entry equal to the segment, so a segment enqueued
		// twice is fully removed.
		queue.removeAll(Collections.singleton(segment));
	}

	public synchronized void wakeUp()
	{
		notifyAll();
	}
}
