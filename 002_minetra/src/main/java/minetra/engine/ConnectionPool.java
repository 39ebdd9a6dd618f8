/*
 * Keeps reusable client sockets to one host and port. getConnection takes the oldest idle
 * connection from a FIFO queue or opens a new socket, and releaseConnection puts an open
 * connection back and schedules a cleanup 60 seconds later on a one-thread scheduler. Each cleanup
 * run closes a single idle connection and schedules the next run while more remain, so idle
 * connections close one per interval. The pool's monitor guards the idle queue and the pending
 * task; allConnections records created connections so terminate can close them all.
 */
package minetra.engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple connection pool for the client side:
 * a pool of connections (sockets) to a database server.
 * Idle connections are closed one at a time after a delay.
 */
public final class ConnectionPool implements ThreadFactory
{
    private final ServerEndpoint server;

    /**
     * FIFO of connections ready for reuse, guarded by the pool's monitor: getConnection takes from
     * the head and cleanup also closes from the head.
     */
    private final Queue<DataSocket> idleConnections = new LinkedList<DataSocket>();

    /**
     * Connections created by getConnection and not yet removed by closeConnection, including ones
     * currently handed out; terminate closes everything in it.
     */
    private final Set<DataSocket> allConnections = Collections.synchronizedSet(new HashSet<DataSocket>());

    private final String host;
    private final int port;

    private final SocketFactory socketFactory;

    private final ScheduledExecutorService scheduler;

    /**
     * The pending cleanup run, or null when none is scheduled; only read or changed while holding
     * the pool's monitor.
     */
    private Future<?> cleanupTask;

    /**
     * Create an instance of a connection pool.
     *
     * @param server server endpoint used to create threads and read the connection timeout
     * @param host connection host identifier
     * @param port connection port identifier
     * @param sslRequired true if SSL connection is needed
     * @param socketFactory socket factory to use, or null for a default one
     */
    public ConnectionPool(ServerEndpoint server, String host, int port, boolean sslRequired, SocketFactory socketFactory)
    {
        this.server = server;
        this.host = host;
        this.port = port;
        // A supplied factory wins over the SSL flag; without one, sslRequired picks the default
        // SSL factory, else the plain default.
        if (socketFactory != null)
            this.socketFactory = socketFactory;
        else if (sslRequired)
            this.socketFactory = SSLSocketFactory.getDefault();
        else
            this.socketFactory = SocketFactory.getDefault();

        // One scheduler thread, obtained through newThread, so the server endpoint creates it.
        scheduler = Executors.newScheduledThreadPool(1, this);
    }

    public Thread newThread(Runnable task)
    {
        return server.newThread(task, "connection manager");
    }

    public Socket createSocket() throws IOException
    {
        Socket socket;

        int connectionTimeout = server.getDriver().getConnectionTimeout();
        // A timeout of zero connects through the factory's host and port call; any other value
        // creates an unconnected socket and connects with that timeout in milliseconds.
        if (connectionTimeout == 0) {
            socket = socketFactory.createSocket(host, port);
        } else {
            socket = socketFactory.createSocket();
            SocketAddress address = new InetSocketAddress(host, port);
            socket.connect(address, connectionTimeout);
        }

        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);

        return socket;
    }

    public DataSocket getConnection() throws IOException
    {
        DataSocket connection;
        synchronized (this) {
            connection = idleConnections.poll();
            if (connection != null) {
                // With the queue now empty the pending cleanup has nothing to close, so it is
                // cancelled without interrupting it; the next release schedules a new one.
                if (idleConnections.isEmpty() && cleanupTask != null) {
                    cleanupTask.cancel(false);
                    cleanupTask = null;
                }

                return connection;
            }
        }

        // Opening the socket happens outside the lock, so other threads can take or release
        // connections while it connects; the new connection joins the idle queue only when
        // released.
        Socket socket = createSocket();
        connection = new DataSocket(socket);
        allConnections.add(connection);
        return connection;
    }

    public void releaseConnection(DataSocket connection)
    {
        if (connection.isClosed())
            return;

        synchronized (this) {
            // An accepted connection must have a cleanup pending so that it is closed after
            // staying idle.
            boolean added = idleConnections.offer(connection);
            if (added) {
                scheduleCleanup();
                return;
            }
        }

        closeConnection(connection);
    }

    private void scheduleCleanup()
    {
        // At most one run is pending: releases while one waits do not delay it. Example: release A
        // at 0 s and B at 30 s; the run at 60 s closes A and reschedules, and the run at 120 s
        // closes B.
        if (cleanupTask == null) {
            Runnable cleanupTask = (new Runnable()
            {
                public void run()
                {
                    ConnectionPool.runCleanup(ConnectionPool.this);
                }
            });

            this.cleanupTask = scheduler.schedule(cleanupTask, 60L, TimeUnit.SECONDS);
        }
    }

    public void closeConnection(DataSocket connection)
    {
        allConnections.remove(connection);
        connection.close();
    }

    private synchronized void cleanup()
    {
        // Cleared first so the scheduleCleanup call below can create the next run.
        cleanupTask = null;
        DataSocket connection = idleConnections.poll();
        if (connection != null) {
            closeConnection(connection);
            if (!idleConnections.isEmpty()) {
                scheduleCleanup();
            }
        }
    }

    public void terminate()
    {
        // Stopping the scheduler first keeps cleanup from running again; connections still handed
        // out are closed as well, since they are in allConnections.
        scheduler.shutdownNow();
        synchronized (this) {
            idleConnections.clear();
        }

        // Iterating a synchronized set requires holding its lock by hand.
        synchronized (allConnections) {
            for (DataSocket dataSocket : allConnections) {
                dataSocket.close();
            }

            allConnections.clear();
        }
    }

    /**
     * Entry point for the scheduled Runnable; cleanup takes the pool's monitor itself.
     */
    public static void runCleanup(ConnectionPool connectionPool)
    {
        connectionPool.cleanup();
    }
}
