package com.minetra.util.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Connects a side that writes a stream to a side that reads it: the writer runs on its own
 * thread and its output is piped into the reader, which runs on the calling thread.
 */
public final class StreamConnector {

    /** The writing side of a connection. */
    public interface Output {
        void run(OutputStream output) throws IOException;
    }

    /** The reading side of a connection. */
    public interface Input {
        void run(InputStream input) throws IOException;
    }

    private StreamConnector() {
    }

    /**
     * Runs output and input together until both are done. A failure on either side is thrown
     * here once both have ended; the writer's failure comes first.
     */
    public static void connect(final Output output, final Input input) throws IOException {
        // The pipe holds 64 KiB (65536 bytes). Once that much is unread, the writer blocks until
        // the reader takes some.
        final PipedInputStream in = new PipedInputStream(64 * 1024);
        final PipedOutputStream out = new PipedOutputStream(in);
        // A one-element array lets the writer thread hand back its failure. It is read only after
        // join, which makes the write visible on this thread.
        final Throwable[] failure = new Throwable[1];
        Thread writer = new Thread("stream connector") {
            @Override
            public void run() {
                try {
                    output.run(out);
                } catch (Throwable t) {
                    // Throwable is caught, Errors included, so every failure of the writer reaches
                    // the caller instead of ending with the thread.
                    failure[0] = t;
                } finally {
                    try {
                        // The write end is closed on success and on failure alike, so the reader
                        // sees end of stream.
                        out.close();
                    } catch (IOException e) {
                        // A close failure is kept only when run itself succeeded, so the earlier
                        // failure wins.
                        if (failure[0] == null) {
                            failure[0] = e;
                        }
                    }
                }
            }
        };
        writer.start();
        try {
            input.run(in);
        } finally {
            // Closing the read end makes a writer blocked on a full pipe fail instead of hang.
            in.close();
            boolean interrupted = false;
            // This waits until the writer has ended, even through interrupts, and then restores
            // the interrupt flag so it is not lost.
            while (writer.isAlive()) {
                try {
                    writer.join();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Failures keep their own type where the signature allows it. Any other checked throwable
        // is wrapped in an IOException.
        Throwable t = failure[0];
        if (t instanceof IOException) {
            throw (IOException) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t != null) {
            throw new IOException(t);
        }
    }
}
