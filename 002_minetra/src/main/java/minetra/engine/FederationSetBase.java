package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * This class provides common methods for all kinds of federation sets.
 */
public abstract class FederationSetBase implements MinetraFederationSetIf {

    // ------------------------------------------------------------------- //
    //                     F I E L D S                                     //
    // ------------------------------------------------------------------- //
    private MinetraPageCacheIf pageCache;
    private SocketFactory socketFactory;
    private String master;
    private String replicatorId;
    private MinetraFederationFactoryIf.PathMapper pathMapper;

    // ------------------------------------------------------------------- //
    //                     PUBLIC METHODS                                  //
    // ------------------------------------------------------------------- //
    /**
     * C'tor
     *
     * @param pageCache the {@link MinetraPageCacheIf} to use for
     *                  all page related operations.
     */
    public FederationSetBase(final MinetraPageCacheIf pageCache) {
        super();
        this.pageCache = pageCache;
    }

    /**
     * A helper class that describes a parsed URL.
     */
    private static final class URLInfo {
        /** host part of the URL. */
        private final String host;
        /** port part of the URL. */
        private final int port;
        /** use ssl flag. */
        private final boolean secure;

        /**
         * C'tor of URLInfo, just copies parameters.
         */
        public URLInfo(final String url, final int portNumber, final boolean ssl) {
            this.host = url;
            this.port = portNumber;
            this.secure = ssl;
        }
    }

    /**
     * Returns <code>true</code> if the defined <code>String</code>  takes the form
     * of a URL beginning with &quot;minetra://&quot; or &quot;xhives://&quot;.
     * <p>
     *
     * @param url the <code>String</code> to check.
     * @return <code>true</code> if the argument takes the form
     * of a URL beginning with &quot;minetra://&quot; or &quot;xhives://&quot;, <code>false</code> otherwise.
     */
    public static boolean isFederationUrl(final String url) {
        // Throws NullPointerException on a null url.
        return url.startsWith("minetra://") || url.startsWith("xhives://");
    }

    /**
     * Returns <code>true</code> if the defined <code>String</code>  takes the form
     * of a URL beginning with &quot;xhives://&quot;.
     * <p>
     *
     * @param url the <code>String</code> to check.
     * @return <code>true</code> if the argument takes the form
     * of a URL beginning with &quot;xhives://&quot;, <code>false</code> otherwise.
     */
    public static boolean isSecureUrl(final String url) {
        return url.startsWith("xhives://");
    }

    /**
     * Parses a URL of the form <code>host:portnumber</code> and returns the
     * parsed information in a URLInfo object
     * <p>
     *
     * @param url the url to parse
     * @return URLInfo object describing the parsed URL, or null if it is not a remote URL
     */
    private static URLInfo parseUrl(final String url) {
        final boolean remote = url.startsWith("minetra://");
        final boolean remotessl = url.startsWith("xhives://");
        // Anything without either scheme is taken as a local path by create.
        if (!remote && !remotessl) {
            return null;
        }

        final String address;
        if (remotessl) {
            // The secure scheme is checked first; neither prefix is a prefix of the other, so the
            // order only picks the cut length.
            address = url.substring("xhives://".length());
        } else {
            address = url.substring("minetra://".length());
        }

        int colon = address.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Address " + address + " is not of the form host:port");
        }

        // The host is everything before the first colon, so a host holding a colon cannot be
        // given.
        final String host = address.substring(0, colon);

        final int slash = address.indexOf('/', colon);
        final String portstring;
        if (slash == -1) {
            portstring = address.substring(colon + 1);
        } else {
            portstring = address.substring(colon + 1, slash);
        }

        int port = 0;
        try {
            // The range is not checked, so for example a negative number or 0 passes.
            port = Integer.parseInt(portstring);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Port in " + address + " is not an integer");
        }

        return new URLInfo(host, port, remotessl);
    }

    /**
     * Creates a new FederationSetBase object representing the given
     * federationSet.
     * <p>
     * This can either be a local path or a URL of the form
     * minetra://host:port or xhives://host:port.
     *
     * @param federationSet           the federation set to be opened
     * @param pageCache              the PageCache to use when reading and writing pages
     * @return                  The FederationSetBase object for this federation set.
     * @exception               IOException when some I/O error occurs.
     */
    public static FederationSetBase create(final String federationSet,
                                           final MinetraPageCacheIf pageCache) throws IOException {
        // A null result means a local path; a malformed remote URL throws IllegalArgumentException
        // before any set is created.
        final URLInfo info = parseUrl(federationSet);
        if (info == null) {
            return new LocalFederationSet(federationSet, pageCache);
        } else {
            return new RemoteConnection(info.host,
                                                              info.port,
                                                              info.secure,
                                                              pageCache);
        }
    }

    /**
     * @return the PageCache.
     */
    public final MinetraPageCacheIf getPageCache() {
        return pageCache;
    }

    /**
     * @return the PageCache and throw an exception if it is null.
     */
    public final MinetraPageCacheIf requirePageCache() {
        if (pageCache == null) {
            throw new IllegalStateException("No page cache set on federation set");
        }
        return pageCache;
    }

    /**
     * @return the SocketFactory that was set on this federation set
     */
    public final SocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Set the SocketFactory of this federation set
     *
     * @param socketFactory the SocketFactory
     */
    public void setSocketFactory(final SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    /**
     * Starts up a new thread to serve a new client connection.
     * @param socket the socket
     */
    public final void acceptConnection(final Socket socket) {
        // Each accepted client socket is served on its own new thread.
        new FederationSetServer(this, socket).start();
    }

    /**
     * Start up a thread to accept new incoming connections.
     */
    public final void startListenerThread(final ServerSocket serverSocket) {
        new FederationSetListener(this, serverSocket).start();
    }

    /**
     * @return the PathMapper set through setPathMapper()
     */
    public final MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return pathMapper;
    }

    /**
     * Set the PathMapper
     * 
     * @param mapper the PathMapper
     */
    public final void setPathMapper(final MinetraFederationFactoryIf.PathMapper mapper) {
        this.pathMapper = mapper;
    }

    /**
     * @return the master set through configureReplicator(), or null.
     */
    public final String getMaster() {
        return master;
    }

    /**
     * @return the replicator id set through configureReplicator(), or null.
     */
    public final String getReplicatorId() {
        return replicatorId;
    }

    /**
     * Set the Replicator parameters.
     * 
     * @param master the master database, or null.
     * @param replicatorId the replicator id, or null.
     */
    public final void configureReplicator(final String master,
                                          final String replicatorId) {
        this.master = master;
        this.replicatorId = replicatorId;
    }
}
