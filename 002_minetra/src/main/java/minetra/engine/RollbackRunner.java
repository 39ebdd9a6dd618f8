/*
 * Rolls back a collection of sessions in parallel, one task per session on a cached thread pool
 * whose threads the server creates and names as numbered recovery undo threads. The caller blocks
 * until every task completes, collecting results through a completion service. The first failure
 * cancels the remaining tasks and is rethrown as an internal error. Each task joins its session
 * before rolling back and leaves it afterwards.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides a static method {@link #rollbackAll(DatabaseServer, Collection)} to
 * roll back open transactions concurrently, using the given {@link DatabaseServer}
 * to start threads.
 */
public final class RollbackRunner {

    /** no instances allowed. */
    private RollbackRunner() {
    }

    /**
     * Rolls back the given sessions concurrently in a thread pool.
     *
     * @param server for threads.
     * @param sessions the sessions to rollback.
     */
    public static void rollbackAll(final DatabaseServer server, final Collection<DbSession> sessions) {
        // An empty collection returns before any pool is created.
        if (sessions.size() == 0) return;

        /** names the recovery threads. */
        final ThreadFactory threadFactory = new ThreadFactory() {
            /** numbers the threads subsequently. */
            private final AtomicInteger threadCounter = new AtomicInteger();

            @Override
            public Thread newThread(final Runnable r) {
                final int n = threadCounter.getAndIncrement();
                final Thread thread = server.newThread(r, "Recovery undo thread " + n);
                return thread;
            }
        };

        final HashSet<Future<?>> futures = new HashSet<Future<?>>();

        {
            // A cached pool starts a new thread whenever none is idle, so the sessions roll back
            // at the same time rather than queueing.
            final ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
            boolean submittedOk = false;
            CompletionService<?> completion;
            try {
                completion = new ExecutorCompletionService(executor);

                for (final DbSession session : sessions) {
                    final Future<?> future = completion.submit(new Runnable() {
                        @Override
                        public
                        void run() {
                            // leave runs in finally, so the session is left even when rollback
                            // throws.
                            session.join();
                            try {
                               session.rollback();
                            }
                            finally {
                                session.leave();
                            }
                        }
                    }, null);

                    futures.add(future);
                }
                submittedOk = true;
            }
            finally {
                // After full submission, shutdown lets the submitted tasks run while refusing new
                // ones. If submission failed part way, shutdownNow interrupts the tasks already
                // started.
                if (submittedOk) executor.shutdown(); else executor.shutdownNow();
            }

            // Each submitted task is awaited exactly once, in completion order.
            while (!futures.isEmpty()) {
                Future<?> future;
                try {
                    future = completion.take();
                } catch (InterruptedException e) {
                    throw new MinetraInterruptedException(e);
                }
                // Every future returned by take must be one submitted above; any other is an
                // internal error.
                if (!futures.remove(future)) {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, "Completed task not found");
                }
                try {
                    // get rethrows a task's exception wrapped in ExecutionException. A successful
                    // task yields the null passed to submit.
                    final Object value = future.get();
                    assert (value == null): value;
                } catch (final Exception e) {
                    try {
                        for (final Future f : futures) {
                            // Remaining tasks are cancelled with interruption before the failure
                            // is reported.
                            f.cancel(true); // cancel the remaining tasks
                        }
                    } catch (final Throwable e1) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Unexpected exception in rollback task");
                    }
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, e, "Unexpected exception in rollback task");
                }
            }
        }
    }
}
