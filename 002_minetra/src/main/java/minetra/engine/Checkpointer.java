/*
 * Runs a background thread that writes a log checkpoint through the server's log manager once one
 * has been requested and disk writes are not suspended. requestCheckpoint only sets a flag. The
 * loop re-checks that flag after each wait of up to one minute, so a request can take that long to
 * be served. run holds this object's monitor except while it waits, so the synchronized suspend,
 * resume and signal calls only run between checks.
 */
package minetra.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a worker thread that checkpoints the log when a checkpoint has
 * been requested, checking once a minute.
 */
public final class Checkpointer implements Runnable {

    private static final Logger LOG = Logger.getLogger(Checkpointer.class.getName());

    private final DatabaseServer server;
    private Thread thread;
    /**
     * Volatile because requestCheckpoint sets it without taking the monitor.
     */
    private volatile boolean checkpointPending;
    /**
     * This flag and the next are read and written only under the monitor.
     */
    private boolean terminated;
    private boolean diskWritesSuspended;

    public Checkpointer(DatabaseServer server) {
        this.server = server;
    }

    public void start() {
        thread = server.newThread(this, "checkpointer");
        thread.start();
    }

    @Override
    public synchronized void run() {
        try {
            while (!terminated) {
                if (checkpointPending && !diskWritesSuspended) {
                    checkpoint();
                }
                // wait releases the monitor. signalTerminate's notifyAll ends the wait early, but
                // a checkpoint request does not.
                wait(60000L);
            }
        } catch (final InterruptedException e) {
            LOG.log(Level.WARNING, "Checkpointer interrupted", e);
        } catch (RuntimeException rte) {
            LOG.log(Level.SEVERE, "RuntimeException in checkpointer", rte);
            throw rte;
        } catch (Error err) {
            LOG.log(Level.SEVERE, "Error in checkpointer", err);
            throw err;
        }
    }

    private void checkpoint() {
        checkpointPending = false;
        server.getLogManager().writeCheckpoint();
    }

    public void requestCheckpoint() {
        checkpointPending = true;
    }

    /**
     * Unlike stop, this also joins the thread. It retries the join when interrupted and restores
     * the interrupt flag afterwards, and it returns at once if start was never called.
     */
    public void terminate() {
        signalTerminate();
        if (thread == null) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();

                break;
            } catch (final InterruptedException ie) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        signalTerminate();
    }

    private synchronized void signalTerminate() {
        terminated = true;
        notifyAll();
    }

    /**
     * run holds the monitor outside wait, so this cannot overlap a checkpoint in progress. With
     * checkpoint true it writes one at once, even if none was pending.
     */
    public synchronized void suspendDiskWrites(boolean checkpoint) {
        diskWritesSuspended = true;
        if (checkpoint) {
            checkpoint();
        }
    }

    public synchronized void resumeDiskWrites() {
        diskWritesSuspended = false;
    }
}
