package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

/**
 * Abstract Server class.
 * Concrete instances either open a database locally or connect to a remote server.
 */
public abstract class Server implements MinetraSecurityConfigIf, Thread.UncaughtExceptionHandler {

  /**
   * The state runs 0 → 1 while shutdown() runs, 2 once shutdown() is done, and 3 after halt();
   * checkOpen() rejects 2 and 3.
   */
  private static final Logger logger = Logger.getLogger(Server.class.getName());
  private int state = 0;
  private int pageSize;
  private final Driver driver;
  private final BufferPool pageManager;
  private final NamebaseCache recordLog = new NamebaseCache();
  private final ConnectionListener acceptor;
  private final List<ConnectionListener> listeners = Collections.synchronizedList(new LinkedList<ConnectionListener>());
  private final Set<RemoteRequestHandler> receivers = new LinkedHashSet<RemoteRequestHandler>();
  private Map<String,Number> statistics;
  private Throwable failureCause;
  /**
   * Held from construction and dropped only in uncaughtException(), so that the logging done there
   * has some free heap.
   */
  private byte[] reserveBuffer = new byte[16352];

  public Server(Driver driver,PageCache pageCache) {
    this.driver = driver;
    pageManager = new BufferPool(this,pageCache);
    // The default acceptor has no listen socket, so getListenerThreads() never reports it.
    acceptor = new ConnectionListener(this,null);
    listeners.add(acceptor);
  }

  /**
   * Connect to remote server.
   */
  public static Server connect(Driver driver,String host,int port,boolean ssl,SocketFactory factory,PageCache pageCache) {
    return new ServerEndpoint(driver,host,port,ssl,factory,pageCache);
  }

  /**
   * Create new (local) server instance.
   */
  public static Server openFile(Driver driver,String bsFilename,PageCache pageCache,MinetraFederationFactoryIf.PathMapper mapper) {
    return new DatabaseServer(
      driver,bsFilename,pageCache,
      null,0,false,null,null,
      mapper);
  }

  /**
   * Create new (local) server instance which is replicating from a master database.
   */
  public static Server openReplicated(Driver driver,String bsFilename,PageCache pageCache,String masterhost,int masterport,boolean masterSSL,SocketFactory masterSocketFactory,String replicatorId,MinetraFederationFactoryIf.PathMapper mapper) {
    return new DatabaseServer(
      driver,bsFilename,pageCache,
      masterhost,masterport,masterSSL,masterSocketFactory,replicatorId,
      mapper);
  }

  public Driver getDriver() {
    return driver;
  }

  /**
   * Create a new thread for the given runnable with the given name.
   */
  public abstract Thread newThread(Runnable runnable,String name);

  /**
   * Start a listener on the given server socket.
   * Does nothing if serverSocket is null.
   */
  public final void startListenerThread(ServerSocket serverSocket) {
    if (serverSocket != null) {
      ConnectionListener listener = new ConnectionListener(this,serverSocket);
      listeners.add(listener);
    }
  }

  /**
   * Return the server sockets of all listeners that have one.
   */
  public final Collection<ServerSocket> getListenerThreads() {
    Collection<ServerSocket> result = new ArrayList<ServerSocket>();
    synchronized (listeners) {
      // Iterating a synchronizedList needs a manual lock on the list itself.
      for (Iterator<ConnectionListener> i=listeners.iterator(); i.hasNext();) {
        ConnectionListener listener = i.next();
        ServerSocket socket = listener.getListenSocket();
        if (socket != null) {
          result.add(socket);
        }
      }
    }
    return result;
  }

  /**
   * Handle an incoming connection with the default acceptor.
   */
  public final void acceptConnection(Socket socket) {
    acceptor.handleConnection(socket);
  }

  /**
   * Remove a connection listener from this server.
   */
  public void removeListener(ConnectionListener listener) {
    listeners.remove(listener);
  }

  public void addReceiver(RemoteRequestHandler receiver) {
    synchronized (receivers) {
      receivers.add(receiver);
    }
  }

  public void removeReceiver(RemoteRequestHandler receiver) {
    synchronized (receivers) {
      receivers.remove(receiver);
      receivers.notifyAll();
    }
  }

  public final int getPageSize() {
    return pageSize;
  }

  public final void setPageSize(int ps) {
    long maxMemory = Runtime.getRuntime().maxMemory();
    // Multiplied as longs so that large page counts cannot overflow int; e.g. 65536 pages of 16384
    // bytes is 2^30 bytes, refused if the JVM heap limit is at or below that.
    if ((((long)ps)*((long)pageManager.getCachePages())) >= maxMemory) {
      throw new MinetraException(MinetraException.INVALID_PARAMETER,"Too many cache pages for maximum JVM memory");
    }
    pageSize = ps;
  }

  public final BufferPool getPageManager() {
    checkOpen();
    return pageManager;
  }

  public final NamebaseCache getRecordLog() {
    return recordLog;
  }

  public static final int getFileNumber(long pageid) {
    // The top 30 bits of a page id hold the file number; the unsigned shift keeps it non-negative.
    // For example, (3L << 34) + 5 gives file 3.
    int fileno = (int)(pageid >>> 34);
    return fileno;
  }

  public static final long getPageOffset(long pageid) {
    // The low 34 bits are the offset within the file; (3L << 34) + 5 gives offset 5.
    return pageid & 0x3ffffffffL;
  }

  public final ClassLoader getClassLoader() {
    return driver.getUserClassLoader();
  }

  public abstract BaseSession createSession();

  /**
   * Add further remote connection addresses to the given list.
   */
  public abstract void fillRemoteConnections(List<SocketAddress> socketList);

  /**
   * Return a list of socket addresses (IP + port numbers) representing remote connections.
   */
  public final List<SocketAddress> getRemoteConnections() {
    List<SocketAddress> result = new ArrayList<SocketAddress>();
    // Receivers come first, then the subclass appends its own addresses; callers get a read-only
    // list.
    synchronized (receivers) {
      for (Iterator<RemoteRequestHandler> i=receivers.iterator(); i.hasNext();) {
        RemoteRequestHandler receiver = i.next();
        result.add(receiver.getRemoteAddress());
      }
    }
    fillRemoteConnections(result);
    return Collections.unmodifiableList(result);
  }

  /**
   * Called by closeRemoteConnection() after the receivers have been asked to close the connection.
   */
  public abstract boolean closeRemoteSocket(SocketAddress socketAddr);

  /**
   * Close the specified remote connections and return true if it was found.
   */
  public final boolean closeRemoteConnection(SocketAddress socketAddr) {
    boolean result = false;
    synchronized (receivers) {
      // Every receiver is asked to close, not just the first that matches, and the subclass socket
      // is then closed as well.
      for (Iterator<RemoteRequestHandler> i=receivers.iterator(); i.hasNext();) {
        RemoteRequestHandler receiver = i.next();
        if (receiver.closeRemoteConnection(socketAddr)) {
          result = true;
        }
      }
    }
    if (closeRemoteSocket(socketAddr)) {
      result = true;
    }
    return result;
  }

  /**
   * Interrupts the session of the client connected from the given address.
   * Stops at the first receiver that handles it.
   */
  public final void interruptClientSession(SocketAddress inetAddress) {
    synchronized (receivers) {
      // Unlike closeRemoteConnection(), this stops at the first receiver that accepts the address.
      for (Iterator<RemoteRequestHandler> i=receivers.iterator(); i.hasNext();) {
        RemoteRequestHandler receiver = i.next();
        if (receiver.interruptClientSession(inetAddress)) {
          break;
        }
      }
    }
  }

  public abstract void createDatabase(String createParameters,String adminName,String adminPass);

  /**
   * Implementation of java.lang.Thread.UncaughtExceptionHandler interface method.
   */
  @Override
  public void uncaughtException(Thread thread,Throwable uncaught) {
    // Release the reserve buffer before trying to log the error:
    if (reserveBuffer != null) {
      reserveBuffer = null;
    }
    try {
      logger.log(Level.SEVERE,"Uncaught exception in thread {0}",thread);
      logger.log(Level.SEVERE,"Uncaught exception was",uncaught);
    } catch (Throwable logfailure) {
      try {
        System.err.println("Failed to log uncaught exception:");
        System.err.println(uncaught.getClass().getName());
        System.err.println(uncaught.getMessage());
        System.err.println("Log attempt failed with:");
        System.err.println(logfailure.getClass().getName());
        System.err.println(logfailure.getMessage());
      } catch (Throwable ignore) {
      }
    }
    // The uncaught error always leads to halt(), whether or not logging worked.
    try {
      halt(uncaught);
    } catch (Throwable haltfailure) {
      logger.log(Level.WARNING,"Exception in halt method",haltfailure);
    }
  }

  private void terminateAll() {
    {
      // Iterates over a copy, so terminate() may change the listener list without disturbing the
      // loop.
      LinkedList<ConnectionListener> copy = new LinkedList<ConnectionListener>(listeners);
      for (Iterator<ConnectionListener> i=copy.iterator(); i.hasNext();) {
        i.next().terminate();
      }
    }
    synchronized (receivers) {
      // A copy again, since a terminated receiver may remove itself from the set.
      Collection<RemoteRequestHandler> copy = new ArrayList<RemoteRequestHandler>(receivers);
      for (Iterator<RemoteRequestHandler> i=copy.iterator(); i.hasNext();) {
        i.next().terminate();
      }
      // removeReceiver() calls notifyAll() on this same set. wait() releases the lock, so
      // receivers can deregister; this returns only once the set is empty.
      while (!receivers.isEmpty()) {
        try {
          receivers.wait();
        }
        catch (InterruptedException e) {
          // ignored, keep waiting
        }
      }
    }
  }

  private void suspendAll() {
    {
      LinkedList<ConnectionListener> copy = new LinkedList<ConnectionListener>(listeners);
      for (Iterator<ConnectionListener> i=copy.iterator(); i.hasNext();) {
        i.next().awaitShutdown();
      }
    }
    synchronized (receivers) {
      for (Iterator<RemoteRequestHandler> i=receivers.iterator(); i.hasNext();) {
        i.next().forceClose();
      }
    }
  }

  public final void shutdown(String[] masterInfo,boolean waitReplicator) {
    // Only a server in state 0 may shut down; a second call ends in halt exception 8001.
    if (state >= 1) {
      throwHaltException();
    }
    state = 1;
    {
      boolean ok = false;
      try {
        prepareShutdown(masterInfo,waitReplicator);
        ok = true;
      } finally {
        // If preparing the shutdown fails, the state goes back to 0 so that shutdown() can be
        // tried again.
        if (!ok) {
          state = 0;
        }
      }
    }
    // Listeners and receivers must be gone before the shutdown completes, and the record log is
    // cleared only after that.
    terminateAll();
    completeShutdown(masterInfo);
    state = 2;
    recordLog.clear();
    driver.shutdownCompleted();
  }

  /**
   * Called by shutdown() before the listeners and receivers are terminated.
   */
  public abstract void prepareShutdown(String[] masterInfo,boolean waitReplicator);

  /**
   * Called by shutdown() after the listeners and receivers are terminated.
   */
  public abstract void completeShutdown(String masterInfo[]);

  public final void halt(Throwable cause) {
    // A server that was shut down or halted before has already told its driver, which may hold
    // a newer federation by now, so only the first stop is passed on.
    boolean running = state < 2;
    state = 3;
    // Only the first halt cause is kept; it becomes the cause of every later halt exception.
    if (failureCause == null) {
      failureCause = cause;
    }
    try {
      suspendAll();
      closeDatabases();
      pageManager.abort();
    } finally {
      // The driver is notified even if suspending, closing or aborting throws.
      if (running) {
        driver.federationClosed(cause);
      }
    }
  }

  /**
   * Called by halt() to close all databases.
   */
  public abstract void closeDatabases();

  /**
   * Throws database exception if this server is no longer open.
   */
  public final void checkOpen() {
    if (state >= 2) {
      throwHaltException();
    }
  }

  private void throwHaltException() {
    MinetraException t = new MinetraException(MinetraException.SERVER_TERMINATED);
    if (failureCause != null) {
      t.initCause(failureCause);
    }
    throw t;
  }

  /**
   * Handle an uncaught exception on the current thread.
   */
  public final void logUncaught(Throwable t) {
    uncaughtException(Thread.currentThread(),t);
  }

  /**
   * Return the license key.
   */
  public abstract String getLicenseKey();

  /**
   * Print information about active database sessions.
   */
  public abstract void printSessionInformation(PrintWriter out);

  /**
   * Return some server information string.
   */
  public abstract String getServerInfo();

  /**
   * Return an iterable iterator over all database names.
   */
  public abstract IterableIterator<String> getDatabaseNames();

  /**
   * Get the maximum number of open data files.
   */
  public abstract int getMaxOpenDataFiles();

  /**
   * Set the maximum number of open data files.
   */
  public abstract void setMaxOpenDataFiles(int maxFiles);

  /**
   * Return array of the current replicator identities.
   */
  public abstract String[] getReplicatorIds();

  public abstract void reconfigureReplicator(String oldMaster,String newMaster);

  /**
   * Create a new mapping for statistics information
   */
  public abstract Map<String,Number> createStatistics();

  public final Map<String,Number> getStatistics() {
    // Created on first use and then reused.
    if (statistics == null) {
      statistics = createStatistics();
    }
    return statistics;
  }

  /**
   * Whether lock calls should store stack traces.
   */
  public abstract boolean getStoreStackTraceInLock();

  /**
   * Set whether lock calls should store stack traces.
   */
  public abstract void setStoreStackTraceInLock(boolean enable);
}
