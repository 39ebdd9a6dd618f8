/*
 * Client for a federation set server, where most operations open a fresh socket and send one
 * request through sendRequest. A request is a header int, a type byte, an argument count and the
 * serialized arguments. The reply is one serialized object, either the result or a Throwable that
 * is rethrown locally. A restore uses two sockets: a control socket answers path-mapping questions
 * while a RestoreThread streams the backup bytes over a data socket. Lookups of a federation or
 * federation set first check the matching map, then build a driver or a sibling connection around
 * a ReplicatingSocketFactory.
 */
package minetra.engine;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Remote connection to a federation set server.
 */

public final class RemoteConnection extends FederationSetBase {
	private final String host;
	private final int port;
	private final boolean useSsl;
	private final InetAddress address;

	/**
	 * The host is resolved here, so an unknown host fails at construction with an IOException. The
	 * ssl flag chooses between the default SSL and plain socket factories.
	 */
	public RemoteConnection(String host, int port, boolean ssl, MinetraPageCacheIf pageCache) throws IOException {
		super(pageCache);
		this.host = host;
		this.port = port;
		useSsl = ssl;
		address = InetAddress.getByName(host);
		SocketFactory socketFactory;
		if (ssl) {
			socketFactory = SSLSocketFactory.getDefault();
		} else {
			socketFactory = SocketFactory.getDefault();
		}
		setSocketFactory(socketFactory);
	}

	/**
	 * The socket is closed in the finally block when close is true. That flag is forced to true
	 * when the reply is a Throwable or an unknown class. A normal reply with close false leaves
	 * the socket open for further requests, which restoreFederation relies on.
	 */
	public static Object sendRequest(Socket socket, boolean close, byte type, Object... args) throws IOException {
		// Setup stream for read and write.
		OutputStream outputStream = socket.getOutputStream();
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
		ObjectOutputStream out = new ObjectOutputStream(bufferedOutputStream);

		// Send request
		// First number is the request header
		out.writeInt(2);
		// Then follows the type code
		out.writeByte(type);
		// Then the arguments
		out.writeInt(args.length);
		for (int i = 0; i < args.length; ++i) {
			out.writeObject(args[i]);
		}
		// Flush request
		out.flush();

		// Setup streams for reading data back.
		InputStream inputStream = socket.getInputStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		ObjectInputStream in = new ObjectInputStream(bufferedInputStream);
		// The filter is set before the first readObject, so it already limits deserialization of
		// the reply.
		in.setObjectInputFilter(DataSocket.OBJECT_FILTER);

		// Read result or exception
		Object result;
		try {
			result = in.readObject();
			if (!(result instanceof Throwable))
				return result;
			// A Throwable reply means the server failed, so the connection is closed rather than
			// reused.
			close = true;
		} catch (ClassNotFoundException cnfe) {
			close = true;
			IOException ioe = new IOException("Returned unknown class");
			ioe.initCause(cnfe);
			throw ioe;

		} finally {
			if (close)
				socket.close();
		}

		// The remote stack frames come first and the local ones after. A server trace of 5 frames
		// plus 3 local frames becomes an 8-frame trace showing both sides.
		Throwable throwable = (Throwable) result;
		StackTraceElement[] top = throwable.getStackTrace();
		StackTraceElement[] bottom = (new Throwable()).getStackTrace();
		StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
		System.arraycopy(top, 0, total, 0, top.length);
		System.arraycopy(bottom, 0, total, top.length, bottom.length);
		throwable.setStackTrace(total);
		// rethrow always throws, so the return below only satisfies the compiler.
		rethrow(throwable);
		return null;
	}

	/**
	 * The caller only declares IOException, so any other checked Throwable is wrapped in a
	 * RuntimeException.
	 */
	private static void rethrow(Throwable throwable) throws IOException {
		if (throwable instanceof IOException)
			throw (IOException) throwable;
		if (throwable instanceof RuntimeException)
			throw (RuntimeException) throwable;
		if (throwable instanceof Error)
			throw (Error) throwable;
		throw new RuntimeException(throwable);
	}

	/**
	 * Each call uses its own socket, which sendRequest closes once the reply is read.
	 */
	private Object request(byte type, Object... args) throws IOException {
		Socket socket = openSocket();
		return sendRequest(socket, true, type, args);
	}

	private Socket openSocket() throws IOException {
		Socket socket = getSocketFactory().createSocket(address, port);
		// Disabling Nagle's algorithm sends the small request messages without delay.
		socket.setTcpNoDelay(true);
		return socket;
	}

	public void createFederationSet(String newFilename) throws IOException {
		// Request type codes used here are 1 to 5, 8 to 11, and 6 and 7 given to
		// ReplicatingSocketFactory.
		request((byte) 1, newFilename);
	}

	public void deleteFederationSet(String filename) throws IOException {
		request((byte) 2, filename);
	}

	public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) throws IOException {
		// pagesize is autoboxed to an Integer for writeObject.
		request((byte) 3, bootstrapFilename, logDirectory, pagesize, superUserPassword);
	}

	public void deleteFederation(String bootstrapFilename) throws IOException {
		request((byte) 11, bootstrapFilename);
	}

	public void restoreFederation(java.nio.channels.ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
		Socket socket = openSocket();

		// The server replies with an id for this restore. The control socket stays open for the
		// type 10 mapping exchanges below.
		Integer id = (Integer) sendRequest(socket, false, (byte) 8, bootstrapFilename, mapper != null);

		// Open the byte transfer socket, identified by the id.
		Socket dataSocket = openSocket();
		// Type 9 ties this second socket to the restore id. Its reply is ignored, and the socket
		// stays open for raw bytes.
		sendRequest(dataSocket, false, (byte) 9, id);

		// Use a thread for the actual delivery.
		RestoreThread restoreThread = new RestoreThread(in, dataSocket);
		// Bytes stream in parallel with the mapping loop, so the server can ask mapping questions
		// while it receives data.
		restoreThread.start();

		String mapperReply = null; // First request has no reply
		// Each request carries the answer to the previous question. A null reply ends the loop.
		while (true) {
			// Ask server whether there are any file names to be mapped
			RemotePathMapper.MapperData mapperData = (RemotePathMapper.MapperData) sendRequest(socket, false, (byte) 10, mapperReply);

			if (mapperData == null)
				break;

			mapperReply = mapperData.resolve(mapper);
		}

		// Done, wait for the thread to finish.
		socket.close();
		try {
			restoreThread.join();
		} catch (InterruptedException ie) {
			InterruptedIOException iioe = new InterruptedIOException("Interrupted wait for restore thread");
			iioe.initCause(ie);
			throw iioe;
		}
		dataSocket.close();

		// Done, any error?
		Throwable error = restoreThread.getError();
		// A copy failure is reported only after both sockets are closed.
		if (error != null)
			rethrow(error);
	}

	public Map<String, String> getFederationMap() {
		return new FederationFunction(this);
	}

	/**
	 * Returns null when the name is not in the federation map. Otherwise it builds the URL as
	 * minetra, or minetras with SSL, followed by ://host:port/name.
	 */
	public MinetraDriverIf getFederation(String name) {
		if (getFederationMap().get(name) == null)
			return null;

		StringBuilder buf = new StringBuilder("minetra");
		if (useSsl)
			buf.append('s');
		buf.append("://");
		buf.append(host);
		buf.append(':');
		buf.append(port);
		buf.append('/');
		buf.append(name);

		MinetraDriverIf driver = MinetraDriverFactory.getDriver(buf.toString());
		// An already initialized driver is returned as is, so this socket factory and page cache
		// apply only on first init.
		if (!driver.isInitialized()) {
			SocketFactory socketFactory = new ReplicatingSocketFactory(getSocketFactory(), (byte) 6, name, getPathMapper(), getMaster(), getReplicatorId());
			driver.init(requirePageCache(), socketFactory);
		}
		return driver;
	}

	public Map<String, String> getFederationSetMap() {
		return new FederationSetReference(this);
	}

	public MinetraFederationSetIf getFederationSet(String name) throws IOException {
		if (getFederationSetMap().get(name) == null)
			return null;

		// Definitely need a new connection, thus a new socket factory
		SocketFactory socketFactory = new ReplicatingSocketFactory(getSocketFactory(), (byte) 7, name, getPathMapper(), getMaster(), getReplicatorId());
		// The new connection resolves the host again. Its default socket factory is then replaced
		// by a replicating one for type 7, and the path mapper and replicator settings are copied
		// over.
		RemoteConnection federationSet = new RemoteConnection(host, port, useSsl, getPageCache());
		federationSet.setSocketFactory(socketFactory);
		federationSet.setPathMapper(getPathMapper());
		federationSet.configureReplicator(getMaster(), getReplicatorId());

		return federationSet;
	}

	public Map<String, String> getDocumentMap(byte typeByte) throws IOException {
		// The reply is cast unchecked, so a non-map reply fails here with a ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, String> result = (Map) request((byte) 4, typeByte);
		return result;
	}

	public String updateMapping(byte typeByte, String key, String value) throws IOException {
		return (String) request((byte) 5, typeByte, key, value);
	}

	private static final class RestoreThread extends Thread {
		private final ReadableByteChannel source;
		private final WritableByteChannel target;
		private final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
		private Throwable error;

		public RestoreThread(ReadableByteChannel in, Socket dataSocket) throws IOException {
			super("Federation restore thread");
			// As a daemon, this thread does not keep the JVM alive.
			setDaemon(true);

			source = in;

			// getChannel is null for sockets not created through a SocketChannel, so the output
			// stream is wrapped instead.
			WritableByteChannel channel = dataSocket.getChannel();
			if (channel == null) {
				OutputStream stream = dataSocket.getOutputStream();
				channel = Channels.newChannel(stream);
			}
			target = channel;
		}

		/**
		 * Fills the buffer until it is full or the source ends, then drains it completely. For
		 * example, 20000 source bytes are written as 8192, 8192 and 3616 bytes, and the loop stops
		 * once read returns -1.
		 */
		private void copyData() throws IOException {
			int bytes;
			do {
				buffer.clear();
				do {
					bytes = source.read(buffer);
				} while ((buffer.hasRemaining()) && (bytes >= 0));
				buffer.flip();
				while (buffer.hasRemaining()) {
					target.write(buffer);
				}
			} while (bytes >= 0);
		}

		@Override
		public void run() {
			try {
				copyData();
			} catch (Throwable t) {
				error = t;
			}
		}

		public Throwable getError() {
			return error;
		}
	} // end copy thread
}
