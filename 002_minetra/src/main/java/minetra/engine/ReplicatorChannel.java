/*
 * Passes bytes directly from a writing thread to a reading thread with no buffer of its own, with
 * both sides synchronized on the channel. Start runs the restore on a new thread that reads from
 * the channel, while the calling thread writes the backup into it. Each side parks its buffer in a
 * pending field and waits until the other side copies into or out of it and notifies. The end of
 * the backup is signalled as end of file, and a failure in the restore closes the channel and is
 * rethrown after the join.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

public final class ReplicatorChannel implements Runnable,ByteChannel{
    private final String bsFile;
    private final MinetraFederationFactoryIf.PathMapper pathMapper;
    private ByteBuffer pendingWriteBuffer;
    private ByteBuffer pendingReadBuffer;
    /**
     * Set only by finish, once the restore thread has ended, so writers stop waiting for a reader
     * that will never come.
     */
    private boolean closed;
    /**
     * Set once the backup has finished writing, so a reader that finds no pending data gets -1.
     */
    private boolean eof;
    private Throwable throwable;
    // Provide access to the byte channel for replication thread:
    private ReplicatorChannel(String bsFile, MinetraFederationFactoryIf.PathMapper pathMapper) {
        this.bsFile = bsFile;
        this.pathMapper = pathMapper;
    }

    /**
     * Whatever the outcome, finish is always called, so a blocked writer is woken and the failure
     * is recorded for start to report.
     */
    public void run() {
        Throwable t = null;
        try {
            FederationBackup.restore(this, bsFile, pathMapper);
        }catch(Throwable caught){
            t = caught;
        }finally{
            finish(t);
        }        
    }
    // Copies as many bytes from src as fit into dst and wakes the waiting thread.
    private void transfer(ByteBuffer src, ByteBuffer dst) {
        int dstbytes = dst.remaining();
        if (src.remaining() <= dstbytes) {
            dst.put(src);
        } else {
            int limit = src.limit();
            src.limit(src.position() + dstbytes);
            dst.put(src);
            src.limit(limit);
        }
        notify();
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized int read(ByteBuffer dst) throws IOException {
        int oldposition = dst.position();
        // A writer is already waiting, so bytes are copied from its buffer at once; otherwise the
        // reader parks dst and waits for a writer to fill it.
        if (pendingWriteBuffer != null) {
            transfer(pendingWriteBuffer, dst);
        }else{
            if (eof) {
                return -1;
            }
            pendingReadBuffer = dst;
            try {
                wait();
            }catch(InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
                pendingReadBuffer = null;
            }
        }
        // The count is measured from the position of dst, so it covers whatever the writer copied
        // while this thread was waiting.
        return dst.position() - oldposition;
    }
    /**
     * {@inheritDoc}
     */
    public synchronized int write(ByteBuffer src) throws IOException {
        int bytes = src.remaining();
        if (pendingReadBuffer != null) {
            transfer(src, pendingReadBuffer);
        }
        // The call returns only after every byte has been consumed, looping because each read may
        // take only part of src.
        while(src.hasRemaining()) {
            if (closed) {
                ClosedChannelException cce = new ClosedChannelException();
                if (throwable != null) {
                    cce.initCause(throwable);
                }
                throw cce;
            }
            // The wait releases the lock, which lets a reader copy out of this buffer and notify.
            pendingWriteBuffer = src;
            try {
                wait();
            }catch(InterruptedException ie) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.initCause(ie);
                throw iioe;
            } finally {
               pendingWriteBuffer = null;
            }
        }
        return bytes;
    }

    // Implement the byte channel for the consumer thread:
    
    private synchronized void finish(Throwable t) {
        throwable = t;
        closed = true;
        notify();
    }
    
    private synchronized void setEof() {
        eof = true;
        notify();
    }
    /**
     * {@inheritDoc}
     */
    public void close() {
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
                "Do not expect Replicator.close() to be called");
    }
    /**
     * {@inheritDoc}
     */
    public boolean isOpen(){
        throw new MinetraException(MinetraException.INTERNAL_ERROR,
        "Do not expect Replicator.isOpen() to be called");
    }
    /**
     * After the restore thread starts, the backup is written through the channel on this thread.
     * End of file is set even if the backup throws, so the reader does not wait forever. The
     * throwable is read only after the join, and then rethrown as an IO error.
     */
    public static void start(BaseSession session, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) {
        ReplicatorChannel replicator = new ReplicatorChannel(bootstrapFilename, mapper);
        Thread thread = session.getKernel().newThread(replicator, "replicator thread");
        thread.start();
        try {
            session.getFederation().backup(replicator, 4);
        } finally {
            replicator.setEof();
        }
        try {
            thread.join();
        }catch(InterruptedException ie) {
            throw new MinetraInterruptedException(ie);
        }
        Throwable throwable = replicator.throwable;
        if (throwable != null) {
            throw new MinetraException(MinetraException.IO_ERROR, throwable);
        }
    }
 
}
