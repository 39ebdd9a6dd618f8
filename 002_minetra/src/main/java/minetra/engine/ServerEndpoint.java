/*
 * Client-side server that forwards administrative calls to a remote database server. Data traffic
 * goes through a connection pool, while control calls run one at a time on a single shared control
 * session. callSession joins that session, runs an Action under its lock and leaves it again, and
 * runSession adapts actions without a result to the same path. The constructor opens the pool and
 * the control session, reads values through that session, and rejects a server whose info string
 * differs from the expected one. Operations that only the server side can perform throw an
 * invalid-parameter exception.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

/**
 * Database server accessible through a connection pool (see ConnectionPool)
 */
public final class ServerEndpoint extends Server {
    private static final Logger LOGGER = Logger.getLogger(ServerEndpoint.class.getName());
    
    /**
     * Pool of connections to the remote server
     */
    private final ConnectionPool connector;
    
    /**
     * Session used for control requests;
     * all access must be ensured with synchronized(controlSession)
     */
    private final RemoteSession controlSession;
    
    public ServerEndpoint(Driver drv, String host, int port, boolean ssl, SocketFactory factory, PageCache pageCache) {
        super(drv, pageCache);
        LOGGER.log(Level.FINE, "Creating client to host {0} port {1}", new Object[]{host, port});
        this.connector = new ConnectionPool(this, host, port, ssl, factory);
        // Created after the pool and before the first callSession, which synchronizes on this
        // field.
        this.controlSession = this.createSession();
        this.controlSession.setSessionName("control session");
        int pageSize = this.callSession(new Action<Integer>() {
            @Override
            public Integer call(RemoteSession session) {
                return session.getSessionId();
            }
        });
        this.setPageSize(pageSize);
        String schemaVersion = this.getServerInfo();
        // The check is an exact string match, and the exception carries both the expected and the
        // received value.
        if (!"X-Hive/DB 5.0".equals(schemaVersion))
            throw new MinetraException(MinetraException.INCORRECT_FEDERATION_SCHEMA, new String[] {"X-Hive/DB 5.0", schemaVersion});
    }
    
    /**
     * Creates a daemon thread with the given name.
     */
    @Override
    public Thread newThread(Runnable target, String name) {
        // Threads made here are daemons, so they do not keep the JVM alive on their own.
        Thread thread = new Thread(target, name);
        thread.setDaemon(true);
        return thread;
    }
    
    public Socket openSocket() throws IOException {
        return this.connector.createSocket();
    }
    
    public DataSocket openConnection() throws IOException {
        // Takes a pooled connection; pass it back to attachConnection for reuse, or to
        // detachConnection to close it.
        return this.connector.getConnection();
    }

    public void attachConnection(DataSocket connection) {
        // Returns the connection to the pool instead of closing it; compare with detachConnection.
        this.connector.releaseConnection(connection);
    }
    
    /**
     * Close connection
     */
    public void detachConnection(DataSocket connection) {
        this.connector.closeConnection(connection);
    }
    
    @Override
    public RemoteSession createSession() {
        // checkOpen runs first, so if it fails, no session is created.
        this.checkOpen();
        return new RemoteSession(this);
    }
    
    /**
     * Action that is run on the control session, which is joined,
     * synchronized on and left again around the call.
     */
    private interface Action<T> {          
        /**
         * Returns the action's result. Primitive results come back boxed and are unboxed by the
         * callers, so a null from the session there would raise NullPointerException.
         */
        T call(RemoteSession session) ;
    }
    
    private interface VoidAction {          
        public void execute(RemoteSession session) ;
    }

    /**
     * Runs the action on the control session while holding its lock
     */
    private <T> T callSession(Action<T> action) {
        // The lock serializes all control calls. join and leave bracket the action, and leave runs
        // in finally so that an exception from the action still frees the session for the next
        // caller.
        synchronized(controlSession) {
            controlSession.join();
            try {
                return action.call(controlSession);
            } finally {
                controlSession.leave();
            }
        }
    }
    
    private void runSession(final VoidAction action) {
        // Wraps a VoidAction as an Action that returns null, so both kinds share the same locking
        // and join/leave handling.
        this.callSession(new Action<Void>() {
            @Override
            public Void call(RemoteSession session) {
                action.execute(session);
                return null;
            }            
        });
    }
    
    @Override
    public void fillRemoteConnections(final List<SocketAddress> result) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                // The remote session fills the caller's list in place, and nothing is returned.
                session.getReplicatorAddresses(result);
            }            
        });
    }
    
    @Override
    public boolean closeRemoteSocket(final SocketAddress address) {
        return this.callSession(new Action<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.hasAddress(address);
            }
            
        });
    }
    
    @Override
    public void createDatabase(final String userName, final String password,
        final String databaseName) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                session.login(userName, password, databaseName, false, false);
            }
            
        });
    }
    
    /**
     * nop for client databases
     */
    @Override
    public void prepareShutdown(String[] replicatorIds, boolean wait) { }
    
    @Override
    public void completeShutdown(String[] replicatorIds) {
        // Stops the connection pool first, then the local page manager; prepareShutdown does
        // nothing on this side.
        this.connector.terminate();
        this.getPageManager().shutdown();
    }
      
    @Override
    public void closeDatabases() {
        // Only the connection pool is closed here, and the page manager stays up.
        this.connector.terminate();
    }
    
    @Override
    public String getLicenseKey() {
        return this.callSession(new Action<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.getLicenseKey();
            }            
        });
    }
    
    @Override
    public void printSessionInformation(final PrintWriter pw) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                session.printSessionInformation(pw);
            }
        });
    }

    @Override
    public String getServerInfo() {
        return this.callSession(new Action<String>() {
            @Override
            public String call(RemoteSession session) {
                return session.getServerInfo();
            }            
        });
    }
    
    @Override
    public IterableIterator<String> getDatabaseNames() {
        return this.callSession(new Action<IterableIterator<String>>() {
            @Override
            public IterableIterator<String> call(RemoteSession session) {
                return session.getDatabaseNames();
            }
        });
    }
    
    @Override
    public int getMaxOpenDataFiles() {
        return this.callSession(new Action<Integer>() {
            @Override
            public Integer call(RemoteSession session) {
                return session.getMaxOpenDataFiles();
            }   
        });
    }
    
    @Override
    public void setMaxOpenDataFiles(final int maxOpenDataFiles) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setMaxOpenDataFiles(maxOpenDataFiles);
            }   
        });
    }
    
    public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf handler) {
        // Always throws. Authentication can be switched only at the server, though
        // usesJavaAuthentication can still read its status here.
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be enabled at the server");
    }
    
    public void disableJavaAuthentication() {
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Java Authentication can only be disabled at the server");
    }
    
    public boolean usesJavaAuthentication() {
        return this.callSession(new Action<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.usesJavaAuthentication();
            }   
        });
    }
    
    public void interruptRemoteSession(final SocketAddress address) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                session.interruptRemoteSession(address);
            }
        });
    }

    @Override
    public String[] getReplicatorIds() {
        return this.callSession(new Action<String[]>() {
            @Override
            public String[] call(RemoteSession session) {
                return session.getReplicationInfo();
            }   
        });
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        // Always throws, since replication cannot be reconfigured through this client endpoint.
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot replicate to remote X-Hive/DB server");
    }

    @Override
    public Map<String, Number> createStatistics() {
        // The map is bound to this endpoint, and no control call is made when it is created.
        return new RemoteStatisticsMap(this);
    }
    
    public Set<String> getPropertyNames() {
        return this.callSession(new Action<Set<String>>() {
            @Override
            public Set<String> call(RemoteSession session) {
                return session.getKeys();
            }
        });
    }
    
    public long getLongProperty(final String key) {
        return this.callSession(new Action<Long>() {
            @Override
            public Long call(RemoteSession session) {
                return session.getCounterValue(key);
            }
        });
    }
    
    public long replaceLongProperty(final String key, final long newValue) {
        return this.callSession(new Action<Long>() {
            @Override
            public Long call(RemoteSession session) {
                // The key and newValue are passed on to the session's incrementCounter, and its
                // result is returned as a primitive long.
                return session.incrementCounter(key, newValue);
            }
        });
    }

    @Override
    public boolean getStoreStackTraceInLock() {
        return this.callSession(new Action<Boolean>() {
            @Override
            public Boolean call(RemoteSession session) {
                return session.getStoreStackTraceInLock();
            }
        });
    }
    
    @Override
    public void setStoreStackTraceInLock(final boolean storeStackTraceInLock) {
        this.runSession(new VoidAction() {
            @Override
            public void execute(RemoteSession session) {
                session.setStoreStackTraceInLock(storeStackTraceInLock);
            }
        });
    }
    

}
