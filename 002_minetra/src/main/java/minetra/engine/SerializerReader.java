/*
 * Turns a push-style Writable into a pull-style Reader. A daemon thread runs writable.write
 * against an internal Writer, and each read lends its char array to that thread, which fills it
 * directly. The two threads hand off through the SerializerWriter monitor with wait and notify.
 * read posts a buffer, offset and remaining count, then waits until the count reaches zero or
 * writing ends. write copies into that buffer and keeps whatever does not fit as pending data
 * until the next read. A read therefore blocks until its whole buffer is filled or the Writable
 * finishes.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Reader which delegates everything to a Writable through a cooperative
 * background thread.
 */
public class SerializerReader extends Reader {
    private final SerializerWriter pipe;
    /**
     * Once set, read throws IOException, and a second close returns immediately.
     */
    private boolean closed;

    public SerializerReader(MinetraSessionIf session, Writable writable) {
        this.pipe = new SerializerWriter(session, writable);
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        this.checkOpen();
        try {
            return this.pipe.read(cbuf, off, len);
        } catch (InterruptedException ie) {
            InterruptedIOException iioe = new InterruptedIOException();
            iioe.initCause(ie);
            try {
                // Closing interrupts the background thread so it does not stay blocked on a buffer
                // that will never come. A failure inside close is dropped in favour of the
                // interruption.
                close();
            } catch (Throwable t) {
                throw iioe;
            }
            throw iioe; // first exception thrown here
        }
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;

        // Only interrupts the thread and does not wait for it. The interrupt ends any wait in
        // write or awaitBuffer, and run records the resulting exception.
        this.pipe.terminate();
    }

    /**
     * In case the user did not close this reader himself, do it by finalizing
     * this object.
     */
    @Override
    public void finalize() throws Throwable {
        close();
    }

    public interface Writable {
        public void write(Writer writer) throws IOException;

    }

    private static final class SerializerWriter extends Writer implements
            Runnable {
        private final MinetraSessionIf session;
        private final Writable writable;
        private final Thread thread;

        // data of a write call that did not fit into the read buffer
        private char[] pendingBuffer;
        private int pendingOffset;
        private int pendingLength;

        // buffer of the current read call
        private char[] buffer;
        private int bufferOffset;
        private int bufferRemaining;

        // background thread finished
        private boolean finished;
        private Throwable throwable;

        public SerializerWriter(MinetraSessionIf session, Writable writable) {
            this.session = session;
            this.writable = writable;

            this.thread = new Thread(this, "SerializerReader thread");
            // A daemon thread does not keep the JVM alive when a reader is abandoned without being
            // closed.
            this.thread.setDaemon(true);
            this.thread.start();
        }

        /**
         * run is synchronized on the same monitor as read and write, so the background thread
         * holds it throughout writing except while inside wait. Its own nested write calls
         * re-enter the monitor.
         */
        synchronized public void run() {
            try {
                // Nothing is produced until the first read posts a buffer. Only then does the
                // thread join the session and start writing.
                awaitBuffer();

                this.session.join();
                try {
                    this.writable.write(this);
                } finally {
                    this.session.leave();
                }
            } catch (Throwable t) {
                // Any failure, including the interruption from terminate, is stored for the reader
                // thread to rethrow.
                this.throwable = t;
            } finally {
                // finished and notify sit in finally so a waiting read always wakes, whether the
                // write succeeded or failed.
                this.finished = true;
                notify();
            }
        }

        private void awaitBuffer() throws InterruptedException {
            while (this.bufferRemaining == 0) {
                wait();
            }
        }

        synchronized public int read(char[] cbuf, int off, int len)
                throws InterruptedException, IOException {
            if (len <= 0) {
                return 0;
            }

            int startlen = len;

            if (this.pendingBuffer != null) {
                // Pending data from an earlier oversized write is served first. If it covers the
                // request, read returns without waking the writer. Example: pendingLength 15 and
                // len 10 copies 10 and leaves 5.
                if (len <= this.pendingLength) {
                    System.arraycopy(this.pendingBuffer, this.pendingOffset,
                            cbuf, off, len);
                    this.pendingOffset += len;
                    this.pendingLength -= len;
                    return len;
                }
                System.arraycopy(this.pendingBuffer, this.pendingOffset,
                        cbuf, off, this.pendingLength);
                off += this.pendingLength;
                len -= this.pendingLength;
            }

            // The reader leaves the session while the background thread works and joins it again
            // in finally.
            this.session.leave();
            try {
                this.buffer = cbuf;
                this.bufferOffset = off;
                this.bufferRemaining = len;
                notify();

                // finished is tested before every wait, so a read that starts after writing ended
                // returns at once instead of waiting forever.
                do {
                    if (this.finished) {
                        if (this.throwable != null) {
                            rethrow(this.throwable);
                        }
                        // Example: startlen 10 with 4 chars still unfilled returns 6. If nothing
                        // was copied the result is -1, the end-of-stream signal.
                        int result = startlen - this.bufferRemaining;
                        return (result == 0) ? -1 : result;
                    }
                    wait();
                } while (this.bufferRemaining > 0);
                return startlen;
            } finally {
                // The caller's array is no longer referenced once read returns.
                this.buffer = null;
                this.session.join();
            }
        }

        private static void rethrow(final Throwable t)
                throws InterruptedException, IOException {
            // append the current stack to the stacktrace of the background
            // thread for debugging purposes
            StackTraceElement[] top = t.getStackTrace();
            // Appends the reader thread's stack to the background thread's trace, so the exception
            // shows both sides.
            StackTraceElement[] bottom = (new Throwable()).getStackTrace();
            StackTraceElement[] total = new StackTraceElement[top.length
                    + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            t.setStackTrace(total);

            // rethrow exception
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof InterruptedException) {
                throw (InterruptedException) t;
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            // Checked exceptions other than InterruptedException and IOException cannot be thrown
            // from here unwrapped, so they are wrapped.
            throw new RuntimeException("Unexpected checked exception", t);
        }

        @Override
        synchronized public void write(char[] cbuf, int off, int len)
                throws IOException {
            if (len <= 0) {
                return;
            }

            // The comparison is strict, so an exact fit also goes through the handoff below. The
            // reader then wakes as soon as its buffer is full, and pendingLength is 0.
            if (len < this.bufferRemaining) {
                System.arraycopy(cbuf, off, this.buffer, this.bufferOffset, len);
                this.bufferOffset += len;
                this.bufferRemaining -= len;
                return;
            }

            System.arraycopy(cbuf, off, this.buffer, this.bufferOffset,
                    this.bufferRemaining);
            off += this.bufferRemaining;
            len -= this.bufferRemaining;

            this.bufferRemaining = 0;
            // Zero remaining tells the waiting read that its buffer is complete.
            notify();

            this.session.leave();
            try {
                this.pendingBuffer = cbuf;
                this.pendingOffset = off;
                this.pendingLength = len;

                // Example: bufferRemaining 10 and len 25 copy 10, leave 15 pending, and block
                // here. The fast path in read never notifies, so the writer resumes only after a
                // read has taken all pending chars and posted a fresh buffer. Clearing
                // pendingBuffer in finally therefore loses nothing.
                awaitBuffer();
            } catch (InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                this.pendingBuffer = null;
                this.session.join();
            }

        }

        /**
         * Data reaches the reader only through filled buffers or the end of writing, so flushing
         * has nothing to do.
         */
        @Override
        public void flush() {
            // ignore for SerializerReader
        }

        @Override
        public void close() {
            // ignore for SerializerReader
        }

        public void terminate() {
            // interrupt the background thread
            this.thread.interrupt();
        }
    }
}
