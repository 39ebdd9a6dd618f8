/*
 * Wraps another SocketFactory so that each of its four createSocket overloads returns a socket
 * with TCP_NODELAY set that has already sent a replication request. The request is built from the
 * stored request type, name, path mapper, master and id. Each overload delegates creation and then
 * passes the socket through configureSocket. If setup fails, the socket is closed and the
 * IOException is rethrown, so the caller does not receive a socket whose request failed.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A SocketFactory that sets up each created socket for replication connections.
 */
public final class ReplicatingSocketFactory extends SocketFactory {
	/**
	 * Factory that opens the underlying connections; this class only adds setup after each one is
	 * created.
	 */
	private final SocketFactory delegate;
	private final byte requestType;
	private final String name;
	private final MinetraFederationFactoryIf.PathMapper pathMapper;
	private final String replicationMaster;
	private final String replicationId;

	public ReplicatingSocketFactory(final SocketFactory factory, final byte request, final String name,
			final MinetraFederationFactoryIf.PathMapper pathMapper, final String replicationMaster,
			final String replicationId) {
		this.delegate = factory;
		this.requestType = request;
		this.name = name;
		this.pathMapper = pathMapper;
		this.replicationMaster = replicationMaster;
		this.replicationId = replicationId;
	}

	/**
	 * TCP_NODELAY is set before the request is written. Any IOException from either step closes
	 * the socket, attaches a close failure as suppressed, and is rethrown to the createSocket
	 * caller.
	 */
	private void configureSocket(Socket socket) throws IOException {
		try {
			socket.setTcpNoDelay(true);
			RemoteConnection.sendRequest(socket, false, requestType, name, pathMapper, replicationMaster,
					replicationId);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException closeError) {
				e.addSuppressed(closeError);
			}
			throw e;
		}
	}

	@Override
	public Socket createSocket(String arg0, int arg1) throws IOException {
		Socket socket = delegate.createSocket(arg0, arg1);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String arg0, int arg1, InetAddress arg2, int arg3)
			throws IOException {
		Socket socket = delegate.createSocket(arg0, arg1, arg2, arg3);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress arg0, int arg1) throws IOException {
		Socket socket = delegate.createSocket(arg0, arg1);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress arg0, int arg1, InetAddress arg2,
			int arg3) throws IOException {
		Socket socket = delegate.createSocket(arg0, arg1, arg2, arg3);
		configureSocket(socket);
		return socket;
	}
}
