package minetra.engine;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread that services an incoming call to a federation set
 */
public final class FederationSetServer extends Thread {

    private final FederationSetBase federationSet;
    private final Socket socket;
    private ObjectOutputStream responseStream;

    /**
     * The next requestId that will be used to restore a federation.
     */
    static private int nextRequestId;

    /**
     * A static map in which one call can place a socket so that another
     * call can take it. It is used during federation restore,
     * where the connection used to ship the files will be a
     * different connection than the one that started the restore.
     */
    private static final HashMap<Integer, Socket> pendingSockets = new HashMap<Integer, Socket>();

    /**
     * Construct a new FederationSetServer that will service calls incoming
     * on the given socket
     */
    public FederationSetServer(FederationSetBase federationSet, Socket socket) {
        super("Federation set server on " + socket);
        this.federationSet = federationSet;
        this.socket = socket;
    }

    public void run() {
        try {
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            ObjectInputStream in = openInput();
            in.setObjectInputFilter(DataSocket.OBJECT_FILTER);
            openOutput();
            boolean closeSocket = true;
            try {
                closeSocket = handleRequest(in);
            } catch (Throwable throwable) {
                responseStream.writeObject(throwable);
            } finally {
                if (closeSocket) {
                    responseStream.close();
                    socket.close();
                }
            }
        } catch (IOException ioe) {
            // e.g. a client that speaks to a federation, not to a set: closing tells it so
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new RuntimeException(ioe);
        }
    }

    public ObjectInputStream openInput() throws IOException {
        InputStream i1 = socket.getInputStream();
        BufferedInputStream i2 = new BufferedInputStream(i1);
        return new ObjectInputStream(i2);
    }

    public ObjectOutputStream openOutput() throws IOException {
        OutputStream o1 = socket.getOutputStream();
        FilterOutputStream o2 = new FilterOutputStream(o1) {
            public void close() {
                // do not propagate close to underlying stream
            }
        };
        BufferedOutputStream o3 = new BufferedOutputStream(o2);
        ObjectOutputStream oos = new ObjectOutputStream(o3);
        responseStream = oos;
        return oos;
    }

    private Map<String, String> getMap(Object typeByte) throws IOException {
        Map<String, String> map;
        switch ((Byte) typeByte) {
            case 1: // federation map
                map = federationSet.getFederationMap();
                break;
            case 2: // federation set map
                map = federationSet.getFederationSetMap();
                break;
            default:
                throw new IOException("Unknown map type " + typeByte);
        }
        return map;
    }

    /**
     * Handles a single request from a client
     *
     * @return true if the connection needs to be closed, false if a connection object
     * has taken ownership of the socket
     */
    private boolean handleRequest(ObjectInputStream in) throws IOException {
        int version = in.readInt();
        if (version != 2) {
            throw new IllegalArgumentException("Incorrect protocol version");
        }
        int type = in.readByte();
        int nargs = in.readInt();
        Object[] args = new Object[nargs];
        for (int i = 0; i < nargs; i++) {
            try {
                args[i] = in.readObject();
            } catch (ClassNotFoundException e) {
                InvalidClassException ice = new InvalidClassException(e.getMessage());
                ice.initCause(e);
                throw ice;
            }
        }
        Object result = null;
        switch (type) {
            case 1: { // create federation set
                String bootstrapFilename = (String) args[0];
                federationSet.createFederationSet(bootstrapFilename);
                break;
            }
            case 2: { // delete federation set
                String bootstrapFilename = (String) args[0];
                federationSet.deleteFederationSet(bootstrapFilename);
                break;
            }
            case 3: { // create federation
                String bootstrapFilename = (String) args[0];
                String logDirectory = (String) args[1];
                int pagesize = (Integer) args[2];
                String superUserPassword = (String) args[3];
                federationSet.createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
                break;
            }
            case 4: { // get map
                Map<String, String> map = getMap(args[0]);
                result = new HashMap<String, String>(map);
                break;
            }
            case 5: { // put into map
                Map<String, String> map = getMap(args[0]);
                map.put((String) args[1], (String) args[2]);
                break;
            }
            case 6: { // open federation
                String name = applyConfiguration(args);
                MinetraDriverIf driver = federationSet.getFederation(name);
                responseStream.writeObject(null);
                responseStream.close();
                driver.acceptConnection(socket);
                return false;
            }
            case 7: { // open federation set
                String name = applyConfiguration(args);
                MinetraFederationSetIf fs = federationSet.getFederationSet(name);
                responseStream.writeObject(null);
                responseStream.close();
                fs.acceptConnection(socket);
                return false;
            }
            case 8: { // restore federation, first part
                String bootstrapFilename = (String) args[0];
                boolean hasMapper = (Boolean) args[1];

                // Send a requestId to the client; it must be passed
                // to a second connection which will ship the files
                Integer id = nextRequestId++;
                responseStream.writeObject(id);
                responseStream.close();

                // And then initiate the actual ship
                // operation in this connection
                restoreFederation(id, bootstrapFilename, hasMapper);
                openOutput();
                break;
            }
            case 9: { // restore federation, second part
                // Place this socket in the pending sockets hash so the
                // underlying code can pick it up and can ship the files
                int id = (Integer) args[0];

                responseStream.writeObject(null);
                responseStream.close();

                registerSocket(id, socket);
                return false;
            }
            case 11: { // delete federation
                String bootstrapFilename = (String) args[0];
                federationSet.deleteFederation(bootstrapFilename);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown request type " + type);
            }
        }
        responseStream.writeObject(result);
        return true;
    }

    /**
     * Applies configuration data received from the client before handling
     * open request
     *
     * @param args The method arguments; first argument is the name of the
     * federation or federation set, second is the path mapper, then come
     * the replicationMaster and replicationId
     * @return The name of the federation or federation set
     */
    private String applyConfiguration(Object[] args) {
        String name = (String) args[0];
        MinetraFederationFactoryIf.PathMapper pathMapper = (MinetraFederationFactoryIf.PathMapper) args[1];
        String replicationMaster = (String) args[2];
        String replicationId = (String) args[3];
        federationSet.setPathMapper(pathMapper);
        federationSet.configureReplicator(replicationMaster, replicationId);
        return name;
    }

    /**
     * Restores a federation from the files shipped over the data socket
     * registered under the given id.
     *
     * @throws IOException on network errors.
     */
    private void restoreFederation(Integer id, String bootstrapFilename,
                                   boolean hasMapper) throws IOException {
        Socket dataSocket = takeSocket(id);
        ReadableByteChannel channel = dataSocket.getChannel();
        if (channel == null) {
            InputStream stream = dataSocket.getInputStream();
            channel = Channels.newChannel(stream);
        }
        MinetraFederationFactoryIf.PathMapper mapper =
            new RemotePathMapper(this);
        federationSet.restoreFederation(channel, bootstrapFilename,
                                        hasMapper ? mapper : null);
    }

    /**
     * Returns the socket that was registered earlier with the given id,
     * waiting until it is registered.
     * @param id Handle to the socket as returned by {@link #registerSocket}
     */
    static private Socket takeSocket(Integer id) throws IOException {
        Socket socket;
        synchronized (pendingSockets) {
            while ((socket = pendingSockets.remove(id)) == null) {
                try {
                    pendingSockets.wait();
                } catch (InterruptedException ie) {
                    InterruptedIOException iioe = new InterruptedIOException(ie.getMessage());
                    iioe.initCause(ie);
                    throw iioe;
                }
            }
        }
        return socket;
    }

    /**
     * Registers the given data socket under the given id, to be taken by a
     * later call to {@link #takeSocket}.
     */
    static private void registerSocket(Integer id, Socket socket) {
        synchronized (pendingSockets) {
            pendingSockets.put(id, socket);
            pendingSockets.notifyAll();
        }
    }
}
