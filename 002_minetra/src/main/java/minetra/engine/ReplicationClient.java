package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/** The client side of the replication connection. */
public final class ReplicationClient
    implements Runnable
{
    private static final Logger log = Logger.getLogger(ReplicationClient.class.getName());

    private final DatabaseServer server;

    /** Remote host address, without protocol. */
    private String masterHost;

    /** Remote host port. */
    private int masterPort;

    private final SocketFactory socketFactory;

    /** Should we use ssl? */
    private boolean masterSsl;

    /** Id to send to the master. */
    private String replicatorId;

    private final MinetraFederationFactoryIf.PathMapper pathMapper;
    
    /** Background thread that exchanges requests and log records with the master. */
    private final Thread replicatorThread;

    private Socket socket;

    private DataInputStream input;

    private DataOutputStream output;

    /** Set in a synchronized block. */
    private volatile boolean terminated;

    /** Requests to queue, synchronized list. */
    private final List<LogFileRequest> pendingRequests = Collections.synchronizedList(new LinkedList<LogFileRequest>());

    /** Task redoing received log records. */
    private final RedoLogApplier redoTask;

    /** Background thread redoing log records. */
    private final Thread redoThread;

    private final byte[] recordBuffer;

    public ReplicationClient(
        DatabaseServer srv,
        String host,
        int port,
        boolean ssl,
        SocketFactory socketFactory,
        String id,
        MinetraFederationFactoryIf.PathMapper mapper,
        HashMap<Long, DbSession> transactions)
        throws IOException
    {
        this.server = srv;
        this.masterHost = host;
        this.masterPort = port;
        this.masterSsl = ssl;
        this.socketFactory = socketFactory;
        this.replicatorId = id;
        this.pathMapper = mapper;
        this.replicatorThread = srv.newThread(this, "replicator " + id + " to " + host + ':' + port);
        long lsn = srv.getLogManager().getCurrentLsn();
        this.redoTask = new RedoLogApplier(this, transactions, lsn);
        this.redoThread = srv.newThread(redoTask, "redo " + id + " to " + host + ':' + port);
        // Received records must fit in a page less 8 bytes; the length read below is not checked
        // against this size.
        this.recordBuffer = new byte[srv.getPageSize() - 8];
        connect(false);
    }

    public void start()
    {
        replicatorThread.start();
    }

    public DatabaseServer getServer()
    {
        return server;
    }

    public MinetraFederationFactoryIf.PathMapper getPathMapper()
    {
        return pathMapper;
    }

    /** Returns the remote host and replicator id information. */
    public String[] getConnectionInfo()
    {
        String master = (masterSsl ? "xhives://" : "minetra://") + masterHost + ":" + String.valueOf(masterPort);
        return new String[]{ master, replicatorId };
    }

    /**
     * Opens the connection to the master and performs the handshake.
     */
    private void connect(boolean override)
        throws IOException
    {
        // An explicit factory takes precedence over the ssl flag.
        SocketFactory factory = socketFactory == null ? (masterSsl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()) : socketFactory;
        socket = factory.createSocket(masterHost, masterPort);
        boolean connected = false;
        try
        {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true); // usually sending small requests, no reason
                                        // to delay them
            socket.setSoTimeout(30000);
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));
            // Handshake: type byte, protocol version, id, override flag and current LSN, flushed
            // before any reply is read.
            output.writeByte(3);
            output.writeInt(1);
            output.writeUTF(replicatorId);
            // The first connect sends false; reconnects send true to take over an existing
            // registration.
            output.writeBoolean(override);
            long currentLSN = server.getLogManager().getCurrentLsn();
            output.writeLong(currentLSN);
            output.flush();
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), socket.getReceiveBufferSize()));
            // Only status 1 continues; every other status ends the connection attempt with an
            // exception.
            int status = input.readUnsignedByte();
            switch (status)
            {
                case 1: // OK
                    break;
                case 2:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot connect to remote X-Hive/DB server");
                case 3:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId + " not registered at server");
                case 6:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId + " already connected to server");
                case 7:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator id " + replicatorId
                        + " ahead of master, did you run a regular server on this replica?");
                case 5:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replication protocol version error");
                default:
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown status from replication master: " + status);
            }
            connected = true;
        }
        finally
        {
            if (!connected)
                closeSocket();
        }
    }

    public void run()
    {
        try
        {
            redoThread.start();

            while (!terminated)
            {
                // send and receive records
                replicationStep();
            }
        }
        catch (RuntimeException rte)
        {
            // log here, since the thread ends with this exception
            log.log(Level.SEVERE, "RuntimeException in replicator", rte);
            throw rte;
        }
        catch (Error err)
        {
            log.log(Level.SEVERE, "Error in replicator", err);
            throw err;
        }
        finally
        {
            // The socket is closed on every exit from the loop, normal or not.
            closeSocket();
        }
    }

    /**
     * Main operation of the replication thread: send a request to the master and receive a log record. On a
     * communication error, try to reconnect until this succeeds or the client is terminated.
     */
    private void replicationStep()
    {
        try
        {
            sendRequest();
            receiveRecords();
        }
        catch (IOException ioe)
        {
            // An IOException after terminate is usually caused by closeSocket, so it is not
            // reported.
            if (terminated)
                return;
            server.getDriver().notifyObservers(2, ioe);
            // probably bad connection with master, continue trying
            log.log(Level.INFO, "Communication error with master", ioe);
            closeSocket();
            while (!terminated)
            {
                try
                {
                    synchronized (this)
                    {
                        if (!terminated)
                            wait(10000); // wait before reconnecting
                    }
                    if (!terminated)
                    {
                        connect(true);
                        server.getDriver().notifyObservers(3, null);
                        log.log(Level.INFO, "Communication with master restored");
                    }
                    // Leaves the retry loop after a reconnect or when terminated; a failed connect
                    // is swallowed and retried.
                    break;
                }
                catch (InterruptedException ie)
                {
                    throw new MinetraException(MinetraException.INTERNAL_ERROR, ie, "Unexpected interrupt");
                }
                catch (IOException dummy)
                {
                }
            }
        }
    }

    /** Send a request to the master side of the connection. */
    private void sendRequest()
        throws IOException
    {
        if (pendingRequests.isEmpty())
        {
            // A zero byte means no request, so the master still receives the oldest undo LSN each
            // step.
            output.writeByte(0);
        }
        else
        {
            LogFileRequest request = pendingRequests.remove(0);
            request.write(output);
        }
        long oldestUndoLSN = server.getOldestLsn();
        output.writeLong(oldestUndoLSN); // last oldest undo LSN on the client
        output.flush();
    }

    /**
     * Receive one batch: a request byte with its data, the length of the log record and, if that is not zero, the
     * LSNs and the log record itself.
     */
    private void receiveRecords()
        throws IOException
    {
        int request = input.readUnsignedByte();
        switch (request)
        {
            case 0:
                break;

            case 3:
            {
                String id = input.readUTF();
                int openLogFile = input.readInt();
                server.updateOpenLogFile(id, openLogFile, true);
                break;
            }

            default:
                throw new IOException("Unknown request type " + request);
        }
        int length = input.readUnsignedShort(); // log record length
        if (length == 0)
            return;
        long lsn = input.readLong();
        long pageLSN = input.readLong();
        input.readFully(recordBuffer, 0, length);
        // appendReplicated reports whether the log file was closed; that closure is then reported
        // to the master with the next request.
        boolean closed = server.getLogManager().appendReplicated(pageLSN, lsn, length, recordBuffer);
        redoTask.startReader();
        if (closed)
        {
            // The file number comes from the page LSN, not the record LSN.
            int fileno = LogManager.fileNumberOf(pageLSN);
            queueFileClose(replicatorId, fileno);
        }
    }

    /** Queue a request reporting that the given log file was closed. */
    public void queueFileClose(String id, int fileno)
    {
        LogFileRequest request = LogFileRequest.fileRecord(id, fileno);
        enqueue(request);
    }

    /** Queue a LogFileRequest; the replicator thread sends it with its next request to the master. */
    public void enqueue(LogFileRequest request)
    {
        pendingRequests.add(request);
    }

    private void closeSocket()
    {
        try
        {
            socket.close();
        }
        catch (IOException ioe)
        {
        }
    }

    public void terminate()
    {
        // The redo thread is stopped before the replicator so that no more received records are
        // redone.
        redoTask.terminate();
        joinRedoThread();
        joinReplicatorThread();
    }

    private void joinRedoThread()
    {
        boolean interrupted = false;
        while (true)
            try
            {
                // Joins until done even if interrupted, then restores the interrupt flag for the
                // caller.
                redoThread.join();
                if (interrupted)
                    Thread.currentThread().interrupt();
                break;
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
    }

    private void joinReplicatorThread()
    {
        // send stop condition to thread
        signalTerminate();
        // and close the connection
        closeSocket();
        boolean interrupted = false;
        while (true)
            try
            {
                replicatorThread.join();
                if (interrupted)
                    Thread.currentThread().interrupt();
                break;
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
    }

    /**
     * Go to the state of terminated without waiting for the replicator thread. In most cases it will continue running
     * for a little while, then checks the terminate condition, so not doing a join is ok.
     */
    public void shutdown()
    {
        redoTask.terminate();
        signalTerminate();
        closeSocket(); // just to be sure
    }

    private synchronized void signalTerminate()
    {
        terminated = true;
        notifyAll();
    }

    /** Return the LSN reached by the redo task. */
    public long getCurrentLsn()
    {
        return redoTask.getCurrentLsn();
    }

    public boolean waitForLsn(long lsn, long timeout)
    {
        return redoTask.waitForLsn(lsn, timeout);
    }

    /**
     * Check that the replicator thread has terminated, otherwise throw an internal error.
     */
    public void ensureStopped()
    {
        if (replicatorThread.isAlive())
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Replication log record transfer thread is alive");
    }

    public void turnReplicatorIntoMaster()
    {
        // Stops receiving first, then lets redo finish the received records before the open
        // transactions are rolled back.
        joinReplicatorThread();
        redoTask.pauseReader();
        joinRedoThread();
        HashMap<Long, DbSession> transactions = redoTask.getTransactions();
        // roll back the transactions that are still open
        Collection<DbSession> sessions = transactions.values();
        RollbackRunner.rollbackAll(server, sessions);
    }

    /** Reconfigure the master server information. */
    public void reconfigureReplicator(String newMaster, String newReplicatorId)
    {
        Driver.URLInfo info = Driver.parseUrl(newMaster);
        if (info == null)
        {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "master must start with minetra:// or xhives://");
        }
        masterHost = info.host;
        masterPort = info.port;
        masterSsl = info.ssl;
        replicatorId = newReplicatorId;
        // Closing the socket makes the running thread fail and reconnect with the new settings.
        closeSocket();
    }

}
