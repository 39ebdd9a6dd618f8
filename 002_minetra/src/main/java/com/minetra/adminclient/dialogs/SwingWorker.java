package com.minetra.adminclient.dialogs;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

public abstract class SwingWorker {
    /**
     * One cached pool is shared by all workers. It makes threads as needed and reuses idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public SwingWorker() {
    }

    public abstract Object construct();

    public void finished() {
    }

    public void interrupt() {
        if (future != null) future.cancel(true);
    }

    /**
     * Blocks until construct finishes. Returns null if the worker was never started, was
     * cancelled, or the calling thread is interrupted.
     */
    public Object get() {
        if (future != null) {
            try {
                return future.get();
            } catch (CancellationException e) {
                return null;
            } catch (ExecutionException e) {
                // A throwable from construct is returned as the result, so callers cannot tell it
                // apart from a value that construct returned.
                return e.getCause();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the blocking wait cleared.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private Callable<Object> doConstruct = new Callable<Object>() {
        public Object call() {
            final Object result = construct();
            // finished runs later on the Swing event thread, and only when construct returns
            // normally.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    finished();
                }
            });
            return result;
        }
    };

    private Future<?> future;

    public void start() {
        future = EXECUTOR.submit(doConstruct);
    }
}
