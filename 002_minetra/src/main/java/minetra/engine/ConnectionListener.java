package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for creating the server end of a connection. Doing this entails:
 * <ul>
 * <li>Answering incoming connect requests with accept.</li>
 * <li>Dispatching each accepted connection to a remote session, a backup channel or replication.</li>
 * <li>Managing the listener thread.</li>
 * </ul>
 */
public final class ConnectionListener implements Runnable {
	private static final Logger logger = Logger.getLogger(ConnectionListener.class.getName());

	/** The server handling accepted connections. */
	private final Server server;

	/** Socket to listen on. */
	private final ServerSocket listenSocket;

	/** Thread which accepts connections. */
	private final Thread listenerThread;

	/** Backup server connections on this socket. */
	private int backupIdCounter;
	private final LinkedList<BackupOutputChannel> backupChannels = new LinkedList<BackupOutputChannel>();

	/**
	 * Create a new connection listener on the given server socket.
	 */
	public ConnectionListener(Server server, ServerSocket listenSocket) {
		this.server = server;
		this.listenSocket = listenSocket;
		if (listenSocket == null) {
			listenerThread = null;
		}
		else {
			logger.log(Level.FINE, "Creating listener for server socket {0}", listenSocket);
			listenerThread = server.newThread(this, "listener for " + server.getDriver().getFederationBootFileName());
			listenerThread.start();
		}
	}

	/**
	 * Get the socket being listened on.
	 */
	public ServerSocket getListenSocket() {
		return listenSocket;
	}

	/**
	 * Use the given socket.
	 */
	public void handleConnection(final Socket socket) {
		// 1. get stream type
		try {
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			// The first byte selects the protocol: 1 remote session, 2 backup channel, 3
			// replication. Any other value, including -1 at end of stream, closes the socket. The
			// listener runs this on a separate thread, so a slow client does not hold up accept.
			int type = socket.getInputStream().read();
			// 2. find protocol processor
			switch (type) {
				case 1: {
					RemoteRequestHandler receiver = new RemoteRequestHandler(server, this, socket);
					// Registered before the thread starts. If starting fails with a
					// VirtualMachineError, such as running out of memory for a new thread, the
					// registration is undone and the socket closed.
					server.addReceiver(receiver);
					try {
						receiver.start();
					}
					catch (VirtualMachineError vme) {
						socket.close();
						server.removeReceiver(receiver);
						logger.log(Level.WARNING, "Error while creating remote session thread", vme);
					}
					break;
				}
				case 2:
					handleBackupConnection(socket);
					break;
				case 3:
					ReplicationMaster.create(server, socket);
					break;
				default:
					// unknown type
					socket.close();
			}
		}
		catch (IOException ioe) {
			logger.log(Level.FINE, "IOException in using accepted socket", ioe);
			// the socket is in an unknown state, close it just to be safe
			try {
				socket.close();
			}
			catch (IOException ioe2) {
				logger.log(Level.FINE, "IOException in closing discarded socket", ioe2);
			}
		}
	}

	public void run() {
		try {
			long failureWaitTime = 1000L;
			/*
			 * Input thread. In case of a socket problem, sleep and retry, doubling the failure wait time to deal
			 * with a long-lived communication problem.
			 */
			for (;;) {
				try {
					while (true) {
						final Socket socket = listenSocket.accept();
						server.newThread(new Runnable() {
							public void run() {
								handleConnection(socket);
							}
						}, "connection handler for " + socket).start();
						// The back-off is reset after every accepted connection.
						failureWaitTime = 1000L;
					}
				}
				catch (SocketException se) {
					// A closed listen socket means shutdown was requested, so the listener
					// deregisters and stops instead of retrying.
					if (listenSocket.isClosed()) {
						logger.log(Level.FINE, "SocketException in listener", se);
						server.removeListener(this);
						return;
					}
					logger.log(Level.WARNING, "SocketException in listener", se);
					try {
						Thread.sleep(failureWaitTime);
					}
					catch (InterruptedException dummy) {
					}
					// Waits double on each consecutive failure: 1 s, 2 s, 4 s and so on.
					failureWaitTime <<= 1;
				}
			}
		}
		catch (IOException ioe) {
			logger.log(Level.SEVERE, "IOException in listener", ioe);
			throw new MinetraException(MinetraException.IO_ERROR, ioe);
		}
		catch (RuntimeException rte) {
			logger.log(Level.SEVERE, "RuntimeException in listener", rte);
			throw rte;
		}
		catch (Error err) {
			logger.log(Level.SEVERE, "Error in listener", err);
			throw err;
		}
		finally {
			// Whatever ends the loop, the listen socket is closed.
			closeListenSocket();
		}
	}

	private void shutdownListener() {
		if (listenSocket == null) {
			return;
		}
		// Abort the socket, giving error to thread.
		closeListenSocket();
		// May join, unless we are directly called by the
		// listener thread.
		if (Thread.currentThread() == listenerThread) {
			return;
		}
		// The join is retried until the thread ends; an interrupt is recorded and restored
		// afterwards so the wait is not cut short.
		boolean interrupted = false;
		for (;;) {
			try {
				listenerThread.join();
				break;
			}
			catch (InterruptedException ie) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Close a server socket which we no longer want to listen on.
	 */
	private void closeListenSocket() {
		try {
			listenSocket.close();
		}
		catch (IOException ioe) {
			logger.log(Level.FINE, "IOException in closing listen socket", ioe);
		}
	}

	/**
	 * Close the listen socket and wait for the listener thread to end.
	 */
	public void terminate() {
		shutdownListener();
	}

	/**
	 * Close the listen socket and wait for the listener thread to end.
	 */
	public void awaitShutdown() {
		shutdownListener();
	}

	/*---------------------------------------------------------------------*/
	// incoming backup connections

	/**
	 * Accept a connection from a backup client. The client sends a 4-byte identifier; the connection is kept open
	 * until it is taken by its identifier.
	 */
	private void handleBackupConnection(Socket socket) {
		try {
			InputStream inputStream = socket.getInputStream();
			// Receive identifier, 4 bytes.
			byte[] buf = new byte[4];
			int pos = 0;
			// read may return fewer bytes than asked, so this loops until all 4 arrive. End of
			// stream before that counts as an I/O failure and the socket is closed.
			do {
				int bytes = inputStream.read(buf, pos, 4 - pos);
				if (bytes == -1) {
					throw new IOException("EOF on socket inputstream");
				}
				pos += bytes;
			} while (pos < 4);
			int id = Page.readInt(buf, 0);
			BackupOutputChannel outputChannel = new BackupOutputChannel(server, id, socket, inputStream);
			synchronized (backupChannels) {
				// Added before the thread starts so takeBackupSocket can find the id as soon as
				// the client is acknowledged.
				backupChannels.add(outputChannel);
			}
			outputChannel.start();
			// wait for thread to start
			synchronized (outputChannel) {
				// started is set and notified under the channel's monitor, so checking it under
				// the same monitor cannot miss the signal.
				while (!outputChannel.isStarted()) {
					try {
						outputChannel.wait();
					}
					catch (InterruptedException ie) {
						// Retry the wait.
					}
				}
			}
			// The single zero byte tells the client the channel is registered and its thread is
			// running.
			socket.getOutputStream().write(0);
		}
		catch (IOException ioe) {
			logger.log(Level.FINE, "IOException in creating backup output channel", ioe);
			// The socket may be in an unknown state, close it just to be safe
			try {
				socket.close();
			}
			catch (IOException ioe2) {
				logger.log(Level.FINE, "IOException in closing backup output channel", ioe2);
			}
		}
	}

	/**
	 * The counter shares the backupChannels lock. Ids start at 0 and wrap on int overflow.
	 */
	public int nextBackupId() {
		synchronized (backupChannels) {
			return backupIdCounter++;
		}
	}

	private static class BackupOutputChannel implements Runnable {
		public final Thread thread;
		public final int id;
		public final Socket socket;
		public final InputStream input;
		public boolean started;

		public BackupOutputChannel(Server server, int id, Socket socket, InputStream input) {
			this.thread = server.newThread(this, "backup connection " + id + " on " + socket);
			this.id = id;
			this.socket = socket;
			this.input = input;
		}

		public void start() {
			thread.start();
		}

		public void run() {
			// Whenever the blocking read returns or fails, the socket is closed, even after
			// takeBackupSocket has handed it out.
			try {
				try {
					// signal started
					synchronized (this) {
						started = true;
						this.notify();
					}
					// block until data arrives or the connection is closed
					input.read();
				}
				finally {
					// close socket
					socket.close();
				}
			}
			catch (IOException ioe) {
				getLogger().log(Level.FINE, "IOException in backup output channel", ioe);
			}
		}

		public boolean isStarted() {
			return started;
		}
	}

	public Socket takeBackupSocket(int id) {
		synchronized (backupChannels) {
			for (Iterator<BackupOutputChannel> itr = backupChannels.iterator(); itr.hasNext();) {
				BackupOutputChannel channel = itr.next();
				// The first channel with a matching id is removed and its socket returned, so an
				// id can be taken once; with duplicate ids the earliest added wins.
				if (channel.id == id) {
					itr.remove();
					return channel.socket;
				}
			}
		}
		// Unknown or already taken ids fail here.
		throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unknown backup id " + id);
	}

	/*---------------------------------------------------------------------*/
	// debug

	public static Logger getLogger() {
		return logger;
	}

}
