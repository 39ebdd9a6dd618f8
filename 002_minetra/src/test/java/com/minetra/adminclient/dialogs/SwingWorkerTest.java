package com.minetra.adminclient.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SwingWorkerTest {

    /**
     * construct runs on a pool thread and get returns its value; finished then runs on the
     * event thread.
     */
    @Test
    public void constructResultThenFinishedOnTheEventThread() throws Exception {
        // Counted down only when finished runs on the event thread, so the await below fails if it
        // runs anywhere else.
        final CountDownLatch finished = new CountDownLatch(1);
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                // Returning a different value on the event thread makes the "done" assert prove
                // that construct ran on another thread.
                return SwingUtilities.isEventDispatchThread() ? "on event thread" : "done";
            }

            public void finished() {
                if (SwingUtilities.isEventDispatchThread()) {
                    finished.countDown();
                }
            }
        };
        worker.start();
        assertEquals("done", worker.get());
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }
}
