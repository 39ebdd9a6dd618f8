package com.minetra.core.interfaces;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * Driver giving access to a federation through sessions.
 */
public interface MinetraDriverIf {
    /**
     * Initializes the driver.
     *
     * @param pageCache Page cache.
     */
    public void init(MinetraPageCacheIf pageCache);

    /**
     * Initializes the driver.
     *
     * @param pageCache Page cache.
     * @param socketFactory Socket factory.
     */
    public void init(MinetraPageCacheIf pageCache, SocketFactory socketFactory);

    /**
     * Initializes the driver.
     *
     * @param pageSize Page size.
     */
    public void init(int pageSize);

    /**
     * Initializes the driver.
     *
     * @param pageSize Page size.
     * @param socketFactory Socket factory.
     */
    public void init(int pageSize, SocketFactory socketFactory);

    /**
     * If init has already been called on this driver.
     *
     * @return If init has already been called on this driver.
     */
    public boolean isInitialized();

    /**
     * Start listener thread on the given server socket.
     * @param port Server socket to listen on.
     */
    public void startListenerThread(ServerSocket port);

    /**
     * Get the server sockets of all listener threads bound to driver.
     * @return A Collection of server sockets, 1 for each listener thread bound to driver.
     */
    public Collection<ServerSocket> getListenerThreads();

    /**
     * Accept connection on the given socket.
     * @param socket Socket.
     */
    public void acceptConnection(Socket socket);

    /**
     * Create a session.
     *
     * @return MinetraSessionIf.
     */
    public MinetraSessionIf createSession();

    /**
     * Create a session with session name set to sessionName.
     *
     * @param sessionName
     * @return MinetraSessionIf.
     */
    public MinetraSessionIf createSession(String sessionName);

    /**
     * Close driver.
     */
    public void close();

    /**
     * Take this driver off-line immediately.
     */
    public void kill();

    /**
     * Return page size.
     *
     * @return Page size.
     */
    public int getPageSize();

    /**
     * Get document traversal.
     *
     * @return the DocumentTraversal.
     */
    public DocumentTraversal getDocumentTraversal();

    /**
     * Get a string property.
     *
     * @param key
     * @return property defined by the parameter key
     */
    public String getStringProperty(String key);

    /**
     * Set a string property.
     *
     * @param key
     * @param value
     */
    public void setStringProperty(String key, String value);

    /**
     * @return SQLLoader utility
     */
    public MinetraSqlLoaderIf getSqlLoader();

    /**
     * @param user, password and url of the JDBC connection, in that order
     * @return SQLDataLoader utility
     */
    public MinetraSQLDataLoaderIf getSQLDataLoader(String user, String password, String url);

    /**
     * @param inputStream to csv file
     * @return MinetraCSVFileLoaderIf reading the given csv input
     */
    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream inputStream);

    /**
     * @return A transformer.
     */
    public MinetraTransformerIf getTransformer();

    /**
     * @return A formatter.
     */
    public MinetraFormatterIf getFormatter();

    /**
     * Returns an XLink implementation.
     *
     * @return An XLink utility.
     */
    public MinetraXLinkUtilIf getXLinkUtil();

    /**
     * Returns a FtsUtilIf instance.
     *
     * @return FtsUtilIf
     */
    public MinetraFtsUtilIf getFtsUtil();

    /**
     * Set an external classloader.
     */
    public void setUserClassLoader(ClassLoader cl);

    /**
     * @return Name of the federation boot file.
     */
    public String getFederationBootFileName();

    /**
     * Returns whether or not this driver is a proxy forwarding calls to a back-end server.
     * Returns false for drivers providing access to an embedded X-Hive federation.
     *
     * @return Returns whether or not this driver is a proxy forwarding calls to a back-end server.
     */
    public boolean isRemote();

    /**
     * Get the license key for this driver.
     *
     * @return The X-Hive license key for this driver.
     */
    public String getLicenseKey();

    /**
     * Print information regarding sessions.
     *
     * @param writer Location where information should be written to.
     */
    public void printSessionInformation(PrintWriter writer);

    /**
     * Gets databases' names.
     *
     * @return All database names.
     */
    public IterableIterator<String> getDatabaseNames();

    /**
     * @return The current security configuration
     */
    public MinetraSecurityConfigIf getSecurityConfig();

    /**
     * @return The maximum number of open data files allowed.
     */
    public int getMaxOpenDataFiles();

    /**
     * Set the maximum number of open data files allowed.
     */
    public void setMaxOpenDataFiles(int maxOpen);

    /**
     * @return The connection timeout used to detect timeout on remote connections.
     */
    public int getConnectionTimeout();

    /**
     * Set the connection timeout used to detect timeout on remote connections.
     */
    public void setConnectionTimeout(int timeout);

    /**
     * Set a custom {@link MinetraFederationFactoryIf.PathMapper}.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper);

    /**
     * @return The current {@link MinetraFederationFactoryIf.PathMapper}.
     * @see MinetraFederationFactoryIf.PathMapper
     */
    public MinetraFederationFactoryIf.PathMapper getPathMapper();

    /**
     * Configure this replicator with the given master.
     * 
     * @param master the master URL
     * @param id the id of the replicator
     */
    public void configureReplicator(String master, String id);

    /**
     * Get the URL of the master this driver is replicating from.
     * @return the master URL
     */
    public String getReplicatorMaster();

    /**
     * @return the id of this replicator.
     */
    public String getReplicatorId();
    
    /**
     * Get statistics about this driver.
     * 
     * @return a Map with Strings as key and Numbers as values.
     */
    public Map<String, Number> getStatistics();
    
    /**
     * Driver observer interface.
     */
    public interface MinetraDriverObserverIf {
        /**
         * This driver has been halted.
         */
        public final static int DRIVER_HALTED = 1;
        
        /**
         * Connection to master failed.
         */
        public final static int MASTER_CONNECTION_FAILED = 2;
        
        /**
         * Connection to master restored.
         */
        public final static int MASTER_CONNECTION_RESTORED = 3;
        
        /**
         * Notify this observer of the given event.
         * @param event one of the above values, depending on the driver event.
         * @param driver the driver that caused this event
         * @param data depending on the given event, some additional data
         */
        public void notify(int event, MinetraDriverIf driver, Object data);
    }

    /**
     * Adds the given observer instance to the list of observers for this driver.
     * @param observer the observer instance
     */
    public void addObserver(MinetraDriverObserverIf observer);
    
    /**
     * Return the current setting of the storeStackTraceInLock property.
     * @return the current setting of the storeStackTraceInLock property
     */
    public boolean getStoreStackTraceInLock();

    /**
     * Set storeStackTraceInLock flag. This flag enables the collection of stack traces
     * for locks held on an object.
     * 
     * @param storeStackTraceInLock the value of storeStackTraceInLock property
     */
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock);
}
