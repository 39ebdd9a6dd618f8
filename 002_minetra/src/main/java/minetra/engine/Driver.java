/*
 * Keeps one shared instance per boot name, and init opens the federation for it in one of three
 * ways: from a local boot file, through a remote server address, or, when a replicator master is
 * configured, as a replicated local copy. Until init succeeds, the methods that go through
 * checkInitialized throw DRIVER_NOT_INITIALIZED, and the path mapper can only be set before init.
 * close and kill only ask the federation to stop. The federation later calls shutdownCompleted or
 * federationClosed, which clear the driver's state and wake threads waiting on this object. The
 * loader, transformer and utility factories return new helper objects and do not need the
 * federation.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.ResourceFactoryIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.MinetraException;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * The MinetraDriverIf interface implementation.
 */
public final class Driver implements MinetraDriverIf, ResourceFactoryIf {
    /**
     * Keyed by the resolved boot file name, which is the same name returned by
     * getFederationBootFileName, and also by the name passed to getInstance.
     */
    private static final HashMap<String, Driver> driversByName = new HashMap<String, Driver>();
    /**
     * The instance most recently returned by getInstance, whichever name was asked for.
     */
    private static Driver current;
    private ClassLoader userClassLoader;

    private final String bootFileName; // file name or URL

    /**
     * Null before init and again after reset; this is the field that checkInitialized tests.
     */
    private Server federation;
    /**
     * configureReplicator sets this and replicatorId together, both null or both non-null; a
     * non-null master makes init open a replicated copy.
     */
    private String replicatorMaster;
    private String replicatorId;

    /**
     * Passed to the federation when it is opened; setPathMapper rejects changes once the
     * federation exists.
     */
    private MinetraFederationFactoryIf.PathMapper pathMapper;
    private int connectionTimeout;
    /**
     * Created on the first getTransactionalResource call and dropped by reset.
     */
    private XaSessionRegistry transactionalResource;
    private final Collection<MinetraDriverObserverIf> observers=new WeakCollection<MinetraDriverObserverIf>();


    private Driver(String bsName) {
        // A .properties name is replaced here by the database path it configures.
        bootFileName = resolveBootFile(bsName);
    }

    @Override
    public String toString() {
        return "X-Hive/DB 8.1.2 driver for " + bootFileName;
    }

    public static Driver current() {
        return current;
    }

    private static String resolveBootFile(String federationBootFileName) {
        if (federationBootFileName.endsWith(".properties")) {
            // Loading the file changes the global DatabaseConfig, so getStringProperty also sees
            // its values.
            DatabaseConfig.load(federationBootFileName);
            federationBootFileName = DatabaseConfig.getDatabasePath();
        }
        return federationBootFileName;
    }

    public static synchronized Driver getInstance(String bsName) {
        // bsName is the name of a ".properties" config file, a boot file or a boot url.
        Driver driver = driversByName.get(bsName);
        // A new driver is stored under both its resolved boot name and the name it was asked for,
        // so a later call with either name finds it; e.g. asking for a properties file registers
        // the driver under that file name and under the database path the file names.
        if (driver == null) {
            driver = new Driver(bsName);
            driversByName.put(driver.getFederationBootFileName(), driver);
            driversByName.put(bsName, driver);
        }
        // current moves even when the instance already existed.
        current = driver;
        return driver;
    }

    /**
     * Host, port and SSL flag of an X-Hive/DB server address.
     */
    public final static class URLInfo {
        public final String host;
        public final int port;
        public final boolean ssl;

        public URLInfo(String host, int port, boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }

    /**
     * Returns null when neither remote prefix is present, which callers take to mean a local boot
     * file. Example: the plain prefix followed by h:1235/fed gives host h, port 1235, ssl false,
     * and the secure prefix gives ssl true. The port ends at the first slash after the colon, and
     * a missing colon or a non-numeric port throws INVALID_PARAMETER.
     */
    public static URLInfo parseUrl(String url) {
        // first, parse the URL to get the remote database's host and port
        boolean remote = url.startsWith("minetra://");
        boolean remotessl = url.startsWith("xhives://");
        if (!remote && !remotessl) {
            return null;
        }
        String address = remotessl ? url.substring("xhives://".length()) : url.substring("minetra://".length());
        int colon = address.indexOf(':');
        if (colon == -1) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Address " + address + " is not of the form host:port");
        }
        String host = address.substring(0, colon);
        int slash = address.indexOf('/', colon);
        String portstring = slash == -1 ? address.substring(colon + 1) : address.substring(colon + 1, slash);
        int port;
        try {
            port = Integer.parseInt(portstring);
        } catch (NumberFormatException e) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Port in " + address + " is not an integer");
        }
        return new URLInfo(host, port, remotessl);
    }

    private void initFederation(PageCache pageCache, SocketFactory socketFactory) {
        // A second init throws until reset has cleared the federation.
        if (federation != null) {
            throw new MinetraException(MinetraException.DRIVER_ALREADY_INITIALIZED);
        }
        // Without a replicator master the boot name decides: without a remote prefix it is opened
        // as a local file, otherwise the driver connects to the host and port.
        if (replicatorMaster == null) {
            URLInfo info = parseUrl(bootFileName);
            if (info == null) {
                federation = Server.openFile(this, bootFileName, pageCache, pathMapper);
            } else {
                // minetra://host:port/name is the federation "name" of a federation set server,
                // reached as RemoteConnection.getFederation reaches it.
                int slash = bootFileName.indexOf('/', bootFileName.indexOf("//") + 2);
                // If a path follows host:port and the caller gave no socket factory, the default
                // plain or SSL factory is wrapped in a ReplicatingSocketFactory carrying that path
                // and the path mapper; otherwise the factory is used as given, possibly null.
                if (socketFactory == null && slash != -1) {
                    socketFactory = new ReplicatingSocketFactory(info.ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault(),
                            (byte) 6, bootFileName.substring(slash + 1), pathMapper, null, null);
                }
                federation = Server.connect(this, info.host, info.port, info.ssl, socketFactory, pageCache);
            }
        } else {
            // Replicating
            URLInfo info = parseUrl(replicatorMaster);
            // setReplicatorConfig stores a master without checking its prefix, so a master without
            // a remote prefix is rejected here.
            if (info == null) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Master address " + replicatorMaster + " is not of the form minetra://host:port");
            }
            federation = Server.openReplicated(this, bootFileName, pageCache, info.host, info.port, info.ssl, socketFactory, replicatorId, pathMapper);
        }
    }

    /**
     * init the library with the given PageCache.
     */
    public void init(MinetraPageCacheIf pageCache) {
        init(pageCache, null);
    }

    /**
     * The page cache must be the engine's own PageCache, or the cast fails.
     */
    public void init(MinetraPageCacheIf pageCache, SocketFactory socketFactory) {
        initFederation((PageCache) pageCache, socketFactory);
    }

    /**
     * init the library.
     * A PageCache is created with the given number of pages.
     *
     * @param cachePages The number of pages in the PageCache.
     */
    public void init(int cachePages) {
        init(cachePages, null);
    }

    public void init(int cachePages, SocketFactory socketFactory) {
        MinetraPageCacheIf pageCache = PageCache.create(cachePages);
        init(pageCache, socketFactory);
    }

    public boolean isInitialized() {
        return federation != null;
    }

    private void checkInitialized() {
        if (federation == null) {
            throw new MinetraException(MinetraException.DRIVER_NOT_INITIALIZED);
        }
    }

    public void startListenerThread(ServerSocket serverSocket) {
        checkInitialized();
        federation.startListenerThread(serverSocket);
    }

    /**
     * Returns an empty set rather than throwing when the driver is not initialized.
     */
    public Collection<ServerSocket> getListenerThreads() {
        if (federation == null) {
            return Collections.emptySet();
        } else {
            return federation.getListenerThreads();
        }
    }

    public void acceptConnection(Socket socket) {
        checkInitialized();
        federation.acceptConnection(socket);
    }

    /**
     * @return A new MinetraSession.
     */
    public MinetraSessionIf createSession() {
        checkInitialized();
        return federation.createSession();
    }

    public MinetraSessionIf createSession(String name) {
        MinetraSessionIf session = createSession();
        session.setSessionName(name);
        return session;
    }

    /**
     * Only forwards to the federation. The fields are cleared later through shutdownCompleted or
     * federationClosed.
     */
    public void close() {
        if (federation != null) {
            federation.shutdown(null, false);
        }
    }

    /**
     * Like close, but halts the federation with no cause; a driver that is not initialized is left
     * as it is.
     */
    public void kill()
    {
        if (federation != null)
        {
            federation.halt((Throwable) null);
        }
    }

    public void shutdownCompleted() {
        reset();
    }

    /**
     * Observers receive type 1 with the cause only after the fields are cleared, so they see an
     * uninitialized driver.
     */
    public void federationClosed(Throwable cause) {
        reset();
        notifyObservers(1, cause);
    }


    /**
     * Forgets the federation and wakes up waiting threads.
     */
    private synchronized void reset() {
        // notifyAll requires holding this object's monitor, which the synchronized method
        // provides.
        federation = null;
        transactionalResource = null;
        notifyAll();
    }

    /**
     * Returns the license key of the federation.
     *
     * @return the license key
     */
    public String getLicenseKey() {
        checkInitialized();
        return federation.getLicenseKey();
    }

    /**
     * @return the pagesize associated with this driver.
     * @throws com.minetra.error.MinetraException
     *          if the driver is not initialized
     */
    public int getPageSize() {
        checkInitialized();
        return federation.getPageSize();
    }


    public org.w3c.dom.traversal.DocumentTraversal getDocumentTraversal() {
        return new DocumentTraversalImpl();
    }

    public MinetraSqlLoaderIf getSqlLoader() {
        return new SqlDocumentLoader();
    }

    public MinetraSQLDataLoaderIf getSQLDataLoader(String user, String passwd, String url) {
        return new SqlDataLoader(user, passwd, url);
    }

    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream stream) {
        return new CsvLoader(stream);
    }

    public MinetraTransformerIf getTransformer() {
        return new XslTransformer();
    }

    public MinetraFormatterIf getFormatter() {
        return new PdfFormatter();
    }

    public MinetraXLinkUtilIf getXLinkUtil() {
        return new XLinkUtilImpl();
    }

    public MinetraFtsUtilIf getFtsUtil() {
        return new FtsUtilImpl();
    }

    /**
     * Return the federation boot file.
     * Or the boot URL, if this is not a file boot.
     */
    public String getFederationBootFileName() {
        return bootFileName;
    }

    /**
     * Tests the resolved name, so a properties file whose database path is a remote address also
     * counts as remote.
     */
    public boolean isRemote() {
        return bootFileName.startsWith("minetra://") || bootFileName.startsWith("xhives://");
    }

    public ClassLoader getUserClassLoader() {
        return userClassLoader;
    }

    /**
     * Set the ClassLoader in which user classes are loaded.
     */
    public void setUserClassLoader(ClassLoader loader) {
        userClassLoader = loader;
    }

    public void setStringProperty(String propertyName, String value) {
        DatabaseConfig.setStringProperty(propertyName, value);
    }

    public String getStringProperty(String propertyName) {
        return DatabaseConfig.getString(propertyName);
    }

    public void printSessionInformation(PrintWriter printWriter) {
        checkInitialized();
        federation.printSessionInformation(printWriter);
    }

    public IterableIterator<String> getDatabaseNames() {
        checkInitialized();
        return federation.getDatabaseNames();
    }

    public MinetraSecurityConfigIf getSecurityConfig() {
        checkInitialized();
        // The federation object itself serves as the security configuration.
        return federation;
    }

    public int getMaxOpenDataFiles() {
        checkInitialized();
        return federation.getMaxOpenDataFiles();
    }

    public void setMaxOpenDataFiles(int max) {
        checkInitialized();
        federation.setMaxOpenDataFiles(max);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int timeoutSeconds) {
        connectionTimeout = timeoutSeconds;
    }

    /**
     * Return the path mapper for this Driver.
     */
    public MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return pathMapper;
    }

    /**
     * Set a path mapper.
     *
     * @throws MinetraException if the federation is already set.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper) {
        if (federation != null) {
            throw new MinetraException(MinetraException.DRIVER_ALREADY_INITIALIZED);
        }
        this.pathMapper = pathMapper;
    }

    public void configureReplicator(String master, String replicatorId) {
        // Example: a master with a null id throws, while passing both as null turns replication
        // off.
        if ((master == null) != (replicatorId == null)) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "master and replicatorId must both or neither be null");
        }
        if (federation != null) {
            // If the federation is already open, forward the request.
            federation.reconfigureReplicator(master, replicatorId);
            return;
        }
        if (master != null) {
            // A driver that boots from a remote address cannot be a replica, and the master must
            // itself be a remote address.
            if (bootFileName.startsWith("minetra://") || bootFileName.startsWith("xhives://")) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot replicate to remote X-Hive/DB server");
            }
            if (!(master.startsWith("minetra://") || master.startsWith("xhives://"))) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "master must start with minetra:// or xhives://");
            }
        }
        replicatorMaster = master;
        this.replicatorId = replicatorId;
    }

    public String getReplicatorMaster() {
        // For a remote driver both values come from the server as a pair, master at index 0 and id
        // at index 1, and are null before init.
        if (isRemote()) {
            if (federation == null) {
                return null;
            }
            return federation.getReplicatorIds()[0];
        }
        return replicatorMaster;
    }

    public String getReplicatorId() {
        if (isRemote()) {
            if (federation == null) {
                return null;
            }
            return federation.getReplicatorIds()[1];
        }
        return replicatorId;
    }

    /**
     * Stores the pair without the checks that configureReplicator makes.
     */
    public void setReplicatorConfig(String master, String replicatorId) {
        replicatorMaster = master;
        this.replicatorId = replicatorId;
    }

    public Map<String, Number> getStatistics() {
        checkInitialized();
        return federation.getStatistics();
    }

    public TransactionalResourceIf getTransactionalResource(String user, String password, String dbName) {
        checkInitialized();
        // createDatabase runs on every call, before the registry is asked for the resource.
        federation.createDatabase(user, password, dbName);
        // One registry serves all calls for an open federation; after reset a new one is built on
        // the next call.
        if (transactionalResource == null) {
            transactionalResource = new XaSessionRegistry(this);
        }
        return transactionalResource.getTransactionalResource(user, password, dbName);
    }

    public void addObserver(MinetraDriverObserverIf observer) {
        observers.add(observer);
    }

    public void notifyObservers(int type, Object argument) {
        for (MinetraDriverObserverIf observer : observers) {
            // Null entries are skipped while iterating.
            if (observer!=null) {
                observer.notify(type, this, argument);
            }
        }
    }

    public boolean getStoreStackTraceInLock() {
        checkInitialized();
        return federation.getStoreStackTraceInLock();
    }

    public void setStoreStackTraceInLock(boolean state) {
        checkInitialized();
        federation.setStoreStackTraceInLock(state);
    }
}
