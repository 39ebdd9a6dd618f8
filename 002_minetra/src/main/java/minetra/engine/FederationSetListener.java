package minetra.engine;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that accepts the connections to a federation set and hands each to the set, which
 * serves it on a {@link FederationSetServer} thread of its own.
 */
public final class FederationSetListener extends Thread {
    private static final Logger logger = Logger.getLogger(FederationSetListener.class.getName());

    private final FederationSetBase federationSet;
    private final ServerSocket serverSocket;

    public FederationSetListener(FederationSetBase federationSet, ServerSocket serverSocket) {
        super("Federation set listener on " + serverSocket);
        this.federationSet = federationSet;
        this.serverSocket = serverSocket;
    }

    /**
     * Runs until accept throws; closing the server socket from another thread is how the loop is
     * stopped.
     */
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                // The next accept waits until acceptConnection returns.
                federationSet.acceptConnection(socket);
            }
        } catch (IOException ioe) {
            // A closed server socket means shutdown was asked for; anything else ends the
            // listener too, but is reported.
            if (!serverSocket.isClosed()) {
                logger.log(Level.SEVERE, "IOException in federation set listener", ioe);
                try {
                    // Closed here so the socket is not left open after the listener ends; a
                    // failure to close is logged only at FINE.
                    serverSocket.close();
                } catch (IOException ioe2) {
                    logger.log(Level.FINE, "IOException in closing listen socket", ioe2);
                }
            }
        }
    }
}
