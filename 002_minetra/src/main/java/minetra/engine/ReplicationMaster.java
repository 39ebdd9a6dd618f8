/*
 * Serves one replication slave over a socket on a dedicated thread. The factory builds buffered
 * data streams and starts the thread. Its run loop checks the slave's handshake, then alternates
 * between reading one slave request and sending the next log block. The slave's acknowledged LSN
 * is shared with callers of awaitLSN, who wait on this object's monitor until the run thread
 * records an acknowledgement or the socket closes. Closing the socket makes the blocked read throw
 * an IOException, which ends the loop, after which the thread detaches itself from the server.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages communication with a replication slave.  This runs in its own
 * thread.
 *
 */
public final class ReplicationMaster implements Runnable {
    private static final Logger logger = Logger.getLogger(ReplicationMaster.class.getName());

    private final Thread thread;
    private final DatabaseServer server;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * queueFile is public and may run on other threads while the run thread removes entries, so
     * the list is synchronized.
     */
    private final List<LogFileRequest> pendingRequests = Collections.synchronizedList(new LinkedList<LogFileRequest>());
    /**
     * Log position of the next block to send: set from the handshake, replaced by the log
     * manager's resolved start, then by each readNextBlock result.
     */
    private long lastLSN;
    private final byte[] buffer;
    private String replicaId;
    /**
     * Guarded by this object's monitor: written by processRequest and read by awaitLSN.
     */
    private long ackedLSN;
    /**
     * Volatile because getOldestUndoLSN reads it from other threads without locking.
     */
    private volatile long oldestUndoLSN;

    private ReplicationMaster(Server srv, Socket sock) throws IOException {
        this.thread = srv.newThread(this, "replication master " + sock);
        if (srv instanceof DatabaseServer) {
	    this.server = (DatabaseServer)srv;
	}
	else {
	    this.server = null;
	}
	this.socket = sock;

	OutputStream out = sock.getOutputStream();
	try {
	    // Sizes the buffer to the socket's send buffer, falling back to the default size if the
	    // socket rejects the query.
	    int size = sock.getSendBufferSize();
	    out = new BufferedOutputStream(out, size);
	}
	catch (SocketException se) {
	    out = new BufferedOutputStream(out);
	}
        this.output = new DataOutputStream(out);

	InputStream in = sock.getInputStream();
	try {
	    int size = sock.getReceiveBufferSize();
	    in = new BufferedInputStream(in, size);
	}
	catch (SocketException se) {
	    in = new BufferedInputStream(in);
	}
        this.input = new DataInputStream(in);
	this.buffer = new byte[srv.getPageSize() + 10];
    }

    public static ReplicationMaster create(Server server, Socket socket) throws IOException {
        ReplicationMaster master = new ReplicationMaster(server, socket);
        // Started only after the constructor returns, so run sees every final field assigned.
        master.thread.start();
	return master;
    }

    // Reads the slave's handshake and answers it with a one-byte response code.
    private boolean initialize() throws IOException {
        boolean ok = false;
        int version = input.readInt();
	replicaId = input.readUTF();
	boolean override = input.readBoolean();
        lastLSN = input.readLong();
        // Checks run in this order, so the first failure picks the code: 2 no database server, 3
        // unknown replica, 5 version other than 1, 6 old master not evicted, 7 start LSN resolved
        // to 0; only code 1 registers this master and returns true.
        if (server == null) {
            output.write(2);
        } else if (!server.hasReplicator(replicaId)) {
            output.write(3);
        } else if (version != 1) { 
            output.write(5);
	} else if (evictOldMaster(override)) {
	    output.write(6);
        } else if ((lastLSN = server.getLogManager().resolveStartLSN(lastLSN)) == 0) {
	    output.write(7);
        } else {
            output.write(1);
            server.attachReplicator(replicaId, this);
            ok = true;
        }
        output.flush();
        return ok;
    }

    // Eliminate the old master, if any, that is presently connected to this
    // replication slave.  If the eviction fails, return true;
    private boolean evictOldMaster(boolean override) {
	// Polls at most 10 times, sleeping a second after each, and returns false as soon as no master
	// is registered for this replica; with override it also closes the old master's socket on
	// every try.
	for (int retry = 0; retry < 10; retry++) {
	    ReplicationMaster master = server.getReplicator(replicaId);
	    if (master == null) {
		return false;
	    }
	    if (override) {
		master.closeSocket();
	    }
	    flushStorage();
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
	    }
	}
	return true;
    }

    private void flushStorage() {
	server.getLogManager().flush();
    }

    public void run() {
	try {
	    logger.log(Level.FINE, "Starting replication master thread for socket {0}", socket);
            if (initialize()) {
                // Exits only by exception; each pass reads exactly one request, then sends exactly
                // one block.
                for(;;){
                    processRequest();
                    sendNext();
                }
            }
	}
        catch (IOException ioe) {
            // socket closed, or fatal error; thread can end.
        }
        catch (RuntimeException rte) {
            logger.log(Level.SEVERE, "RuntimeException in replication master", rte);
            // Rethrown after logging so the thread dies with the failure; the finally cleanup
            // still runs.
            throw rte;
        }
        catch (Error err) {
            logger.log(Level.SEVERE, "Error in replication master", err);
            throw err;
	}
        finally {
            try{
                logger.log(Level.FINE, "Ending replication master thread for socket {0}", socket);
		closeSocket();
		server.detachReplicator(replicaId, this);
            }
            catch (Throwable t) {
                // Cleanup failures are logged, not thrown, so they do not replace the exception
                // that ended the loop.
                logger.log(Level.WARNING, "Exception in replication master cleanup", t);
            }
	}
    }

    private void processRequest() throws IOException {
        // Codes: 0 no action, 3 open log file update, 4 acknowledgement; any other code ends the
        // connection.
        int request = input.readUnsignedByte();
        switch (request) {
            case 0:
                // no action
                break;
            case 3: {
                String id = input.readUTF();
                int openLogFile = input.readInt();
                server.updateOpenLogFile(id, openLogFile, false);
                }
                break;
            case 4: {
                long lsn = input.readLong();
                synchronized(this) {
                    ackedLSN = lsn;
                    // Wakes awaitLSN callers so they recheck the new acknowledged LSN.
                    notifyAll();
                }
                }
                break;
            default:
                throw new IOException("Unknown request type " + request);
        }
        // Every request, whatever its code, ends with the slave's oldest undo LSN; the assert
        // rejects a backward move only when assertions are enabled.
        long lsn = input.readLong();
        assert lsn >= oldestUndoLSN;
	long previousOldestUndoLSN = oldestUndoLSN;
        oldestUndoLSN = lsn;
        server.getTransactionManager().onOldestLSNAdvanced(previousOldestUndoLSN);
    }

    private void sendNext() throws IOException {
        // Fills buffer with the next block and returns the LSN to read from on the next call.
        lastLSN = server.getLogManager().readNextBlock(lastLSN, buffer);
        // Each frame starts with either a 0 byte or one queued file request, followed by the
        // block.
        if (pendingRequests.isEmpty()) {
            output.writeByte(0);
        }
        else {
                // There's a file request first in the queue.
                LogFileRequest request = pendingRequests.remove(0);
                request.write(output);
            }
            // Copy in the pages of the next log block.
            int length = Page.readUnsignedShort(buffer, 0);
            int datalength = length == 0 ? 2 : length + 18;
            output.write(buffer, 0, datalength);
            // Flushed per block so the slave receives it before this thread blocks reading the
            // next request.
            output.flush();
    }

    public void queueFile(String id, int fileno) {
        LogFileRequest request = LogFileRequest.fileRecord(id, fileno);
        enqueue(request);
    }

    private void enqueue(LogFileRequest request) {
        pendingRequests.add(request);
    }

    private void closeSocket() {
        try{
            try {
		if (!socket.isClosed()) {
		    socket.close();
		}
            }
	    catch (IOException e) {
                // If closing fails, interrupts the run thread instead.
                thread.interrupt();
	    }
        }
        finally{
            // Always notifies, so awaitLSN waiters notice the closed socket and throw.
            synchronized(this) { notifyAll(); }
        }
    }

    public long getOldestUndoLSN() {
        return oldestUndoLSN;
    }

    /**
     * Wait for an acknowledgement from the replication slave indicating
     * it has received log data up to the given LSN.  This method blocks
     * until the slave acknowledges the receipt of the log data (or the
     * connection is lost).
     */
    public synchronized void awaitLSN(long checkpointLSN) {
	boolean interrupted = false;
	// Rechecks after every wakeup; an interrupt is remembered and restored at the end rather than
	// ending the wait.
	while(ackedLSN < checkpointLSN && !socket.isClosed()) {
	    try {
		wait();
	    } catch(InterruptedException ie) {
		interrupted = true;
	    }
	}
	if (interrupted) {
	    Thread.currentThread().interrupt();
	}
	// Throws whenever the socket is closed, even if the acknowledgement already reached
	// checkpointLSN.
	if (socket.isClosed()) {
	    throw new MinetraException(MinetraException.IO_ERROR,
		                     new IOException ("Replicator " + replicaId + " disconnected"));
	}
    }

    /**
     * Terminate this replication master thread and wait for it to quit.
     */
    public void terminate() {
	closeSocket();
	flushStorage();
	boolean interrupted = false;
	// Retries the join after interrupts until the thread has ended, then restores the interrupt
	// flag.
	for(;;) {
	    try {
		thread.join();
		break;
	    } catch (InterruptedException e) {
		interrupted = true;
	    }
	}
	if (interrupted) {
	    Thread.currentThread().interrupt();
	}
    }

    /**
     * Close this replication master thread.  This causes the thread to
     * quit asynchronously.
     */
    public void close() {
	closeSocket();
    }
}
