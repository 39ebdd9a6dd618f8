/*
 * Serves one client connection on a dedicated thread. Each request is a one-byte code and its
 * arguments, read from a buffered data stream; the handler performs the work on this connection's
 * session or on the server. The reply is a status byte, 0 followed by the result or 1 followed by
 * a serialized exception. The constructor wraps the socket streams and creates the session, start
 * launches run, and run loops over handleRequest until a shutdown request or an IOException ends
 * it. Other threads may call closeRemoteConnection, interruptClientSession, getStackTrace,
 * terminate or forceClose on the same handler, and forcedClose and shutdownRequested decide how
 * the loop and terminate clean up. Iterators whose first batch is full are kept in a map by id
 * until the next commit or rollback.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.Xid;

/**
 * Reads/Writes data from one socket. Take a request from the socket, handles
 * the request and write the response.
 */
public final class RemoteRequestHandler implements Runnable {

	private static final Logger logger = Logger.getLogger(RemoteRequestHandler.class.getName());

	private final Server server;
	private final Thread thread;
	/**
	 * Source of the backup ids and the extra sockets that requests 39 and 40 use to stream a
	 * backup.
	 */
	private final ConnectionListener listener;

	private final Socket socket;
	private final DataInputStream input;
	/**
	 * Buffered, so nothing reaches the client until a flush; run flushes once per request, and the
	 * callback handler flushes before it waits for the client's answer.
	 */
	private final DataOutputStream output;

	/**
	 * Per-connection session that every request works on; run joins it to the handler thread
	 * before the loop starts.
	 */
	private final BaseSession session;

	/**
	 * Make sure that each request is a correctly handled before reading a new
	 * request. If this is not the case. Then there are network problems, and the
	 * connection has to be closed.
	 */
	private boolean requestConsumed;

	/**
	 * Set once an OK response has been written; after that an error can no
	 * longer be reported to the client.
	 */
	private boolean successWritten;

	/**
	 * Iterators whose first batch of 8 values was full, keyed by the id sent to the client so that
	 * request 69 can fetch more; emptied on commit and on rollback.
	 */
	private final Map<Integer, Stamped> iterators = new HashMap<Integer, Stamped>();

	/**
	 * Last id handed out; ids start at 1 after each clear, so id 0 can mean that nothing was
	 * registered.
	 */
	private int iteratorCounter;

	/**
	 * Set by forceClose so that run, when the socket fails under it, skips rolling back and
	 * terminating the session.
	 */
	private boolean forcedClose;

	/**
	 * Set by request 54; the loop ends after that request's response, and terminate then only
	 * unregisters the handler.
	 */
	private boolean shutdownRequested;

	/**
	 * Creates a new handler for communication with one client.
	 */
	public RemoteRequestHandler(Server srv, ConnectionListener lstn, Socket sock) throws IOException {
		server = srv;
		// The thread comes from the server and runs this handler's run method once start is
		// called.
		thread = srv.newThread(this, "request handler " + sock);
		listener = lstn;
		socket = sock;

		OutputStream out = sock.getOutputStream();
		try {
			// The buffer matches the socket's send buffer size; if that size cannot be queried,
			// BufferedOutputStream's default size is used.
			int size = sock.getSendBufferSize();
			out = new BufferedOutputStream(out, size);
		} catch (SocketException se) {
			out = new BufferedOutputStream(out);
		}
		output = new DataOutputStream(out);

		InputStream in = sock.getInputStream();
		try {
			// Same sizing rule as for output, using the socket's receive buffer size.
			int size = sock.getReceiveBufferSize();
			in = new BufferedInputStream(in, size);
		} catch (SocketException se) {
			in = new BufferedInputStream(in);
		}
		input = new DataInputStream(in);

		// The session is created here, tied to this handler as its stack context and then left,
		// because the constructing thread is not the handler thread, which is not started yet; run
		// joins the session again.
		session = server.createSession();
		session.setStackContext(this);
		session.leave();
	}

	/* ------------------------------------------------------------ */
	/* Shared code */
	/* ------------------------------------------------------------ */

	public void start() {
		thread.start();
	}

	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			// If closing fails, the handler thread is interrupted as a fallback signal instead.
			thread.interrupt();
		}
	}

	/**
	 * Reads an object from the stream.
	 */
	private Object readObject() throws IOException {
		// Frame format shared with writeObject: a 4-byte length followed by that many bytes of
		// Java serialization.
		int size = input.readInt();
		byte[] data = new byte[size];
		input.readFully(data);

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// DataSocket's filter is installed before any object is read, so it limits which classes
		// the client's bytes can turn into.
		ois.setObjectInputFilter(DataSocket.OBJECT_FILTER);

		try {
			return ois.readObject();
		} catch (ClassNotFoundException cnfe) {
			// The ClassNotFoundException becomes the cause of an IOException, so run treats it as
			// a broken connection rather than as a recoverable request error.
			IOException ioe = new IOException();
			ioe.initCause(cnfe);
			throw ioe;
		}
	}

	/**
	 * Writes an object to the stream.
	 */
	private void writeObject(Object object) throws IOException {
		// Serializes into memory first so the length prefix is known before any byte goes out,
		// matching the framing readObject expects.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(object);

		// Closing the object stream flushes its buffered block data into bos before the size is
		// taken.
		oos.close();
		output.writeInt(bos.size());
		bos.writeTo(output);
	}

	/* ------------------------------------------------------------ */
	/* Request Handling code */
	/* ------------------------------------------------------------ */

	/**
	 * Request handling loop.
	 */
	public void run() {
		try {
			logger.log(Level.FINE, "Starting receiver thread for socket {0}", socket);
			session.join(); // first join the session of this thread
			while (!shutdownRequested) {
				try {
					// Both flags are reset for every request: requestConsumed records that all
					// arguments were read, successWritten records that status 0 is already on the
					// wire.
					requestConsumed = false;
					successWritten = false;

					handleRequest();
				} catch (RuntimeException rte) {
					// An error occurred that can be recovered from. Send an
					// error response to the client.

					if (successWritten) {
						// failed while writing the result, there is no way to
						// recover!
						throw rte;
					}
					// Status 1 and the serialized exception form the whole error response; this is
					// only reached when successWritten is false, so no success bytes precede it.
					output.writeByte(1);
					writeObject(rte);
				}
				// One flush per request sends the complete response, whether error or success.
				output.flush();

				// For example, an unknown request code throws before done(), so the error is sent
				// and then the socket closed; in readSegment types 1 and 2, a failure in
				// getDatabaseById comes before the segment id is read, with the same result.
				if (!requestConsumed) {
					// request wasn't properly handled, let's assume something
					// went wrong with the connection
					closeSocket();
				}
			}
		} catch (IOException e) {
			try {
				// An IOException means the connection is gone; unless forceClose already handled
				// it, the open transaction is rolled back and the session terminated.
				if (!forcedClose) {
					if (session.isOpen()) {
						session.rollback();
					}
					session.terminate();
				}
			} catch (RuntimeException rte) {
				// Failures during rollback are logged and rethrown, but the finally block still
				// closes the socket and unregisters the handler.
				logger.log(Level.SEVERE, "RuntimeException in receiver rollback", rte);
				throw rte;
			} catch (Error err) {
				logger.log(Level.SEVERE, "Error in receiver rollback", err);
				throw err;
			}
		} catch (RuntimeException rte) {
			logger.log(Level.SEVERE, "RuntimeException in receiver", rte);
			throw rte;
		} catch (Error err) {
			logger.log(Level.SEVERE, "Error in receiver", err);
			throw err;
		} finally {
			try {
				logger.log(Level.FINE, "Ending receiver thread for socket {0}", socket);
				// Runs on every exit path; the socket may already be closed, and the handler is
				// always unregistered from the server.
				closeSocket();
				server.removeReceiver(this);
			} catch (Throwable t) {
				// must not happen
				logger.log(Level.WARNING, "Exception in receiver cleanup", t);
			}
		}
	}

	/**
	 * Returns the address of the connected client.
	 */
	public SocketAddress getRemoteAddress() {
		return socket.getRemoteSocketAddress();
	}

	/**
	 * Closes this connection if the client has the given address.
	 */
	public boolean closeRemoteConnection(SocketAddress address) {
		// Compare with the address of the connected client.
		SocketAddress myAddress = socket.getRemoteSocketAddress();
		// address must not be null; the peer address is null when the socket is not connected, in
		// which case this never matches.
		boolean match = address.equals(myAddress);
		if (match) {
			// The session is interrupted, then the socket is closed, so the next read or write in
			// run fails and run takes the rollback path, because forcedClose stays false.
			session.interrupt();
			closeSocket();
		}
		return match;
	}

	/**
	 * Interrupts the session if the client has the given address.
	 */
	public boolean interruptClientSession(SocketAddress address) {
		// Compare with the address of the connected client.
		SocketAddress myAddress = socket.getRemoteSocketAddress();
		boolean match = address.equals(myAddress);
		if (match) {
			// Only signals the session; the connection stays open.
			session.onInterrupt();
		}
		return match;
	}

	/**
	 * Asks the client for its stack trace; returns null if that fails.
	 */
	public StackTraceElement[] getStackTrace() {
		try {
			// Status byte 2 asks the client to answer with a serialized stack trace array, on the
			// same stream used for responses; any failure, or a reply of another type, yields
			// null.
			output.writeByte(2);
			output.flush();
			Object stackTrace = readObject();

			return stackTrace instanceof StackTraceElement[] ? (StackTraceElement[]) stackTrace : null;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Terminates the connection; after a shutdown request only unregisters
	 * this handler.
	 */
	public void terminate() {
		// Once request 54 has set shutdownRequested, the socket is left open so that the response
		// to that request can still be written.
		if (shutdownRequested) {
			// the current request cannot produce a response
			// so just clean up
			server.removeReceiver(this);
		} else {
			closeSocket();
		}
	}

	/**
	 * Terminates the connection immediately, without rolling back the session.
	 */
	public void forceClose() {
		// Set before closing so that run, on its IOException, leaves the session untouched.
		forcedClose = true;
		closeSocket();
		// the receiver thread should terminate automatically
	}

	/**
	 * Reads a segment reference in one of two encodings and calls done() after its last field, so
	 * callers must not call done() again. Type 0 carries a page id. Types 1 and 2 carry a database
	 * page and a segment id, and type 2 sets useDefault. Example: bytes 2, a database page, then
	 * "x" look up segment "x" with useDefault true.
	 */
	private AbstractSegment readSegment() throws IOException {
		final int type = input.readUnsignedByte();
		switch (type) {
			case 0: {
				long pageid = input.readLong();
				done();
				return session.getSegmentRef(pageid);
			}
			case 1:
			case 2: {
				long dbPage = input.readLong();
				StoredDatabase dbRef = session.getDatabaseById(dbPage);
				String id = input.readUTF();
				done();
				boolean useDefault = (type == 2);
				return session.lookupSegment(dbRef, id, useDefault);
			}
			default:
				// This is an IOException, not a RuntimeException, so no error response is sent;
				// run rolls back, terminates the session and ends the connection.
				throw new IOException("Unknown remote segment type " + type);
		}
	}

	/**
	 * Marks that every argument of the current request has been read; the assertion catches a
	 * second call within one request.
	 */
	private void done() {
		assert !requestConsumed;
		requestConsumed = true;
	}

	/**
	 * The flag is set before the byte, so a failure while the result data is written is rethrown
	 * by run instead of being sent as a second, error, status.
	 */
	private void sendOk() throws IOException {
		successWritten = true;
		output.writeByte(0);
	}

	/**
	 * Every case reads its arguments, calls done() directly or through readSegment, does the work,
	 * then calls sendOk and writes the result. Reads must come before done() and writes after
	 * sendOk, or the stream falls out of step with the client. Work that throws between done() and
	 * sendOk produces an error response and keeps the connection.
	 */
	private void handleRequest() throws IOException {
		int type = input.readUnsignedByte();
		switch (type) {
			case 0: {
				int version = input.readInt();

				done();

				// The version is checked after done(), so a mismatch is reported as an error while
				// the connection stays open.
				if (version != 1) {
					throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unexpected protocol version " + version);
				}

				session.close();
				boolean readonly = session.getReadOnlyMode();

				sendOk();
				output.writeBoolean(readonly);
			}
				break;
			case 1: {
				done();

				int pagesize = session.getPageSize();
				sendOk();
				output.writeInt(pagesize);
			}
				break;
			case 2: {
				done();

				session.begin();
				// The id sent back is the session's current time stamp, taken after begin.
				long transId = session.getCurrentTimeStamp();

				sendOk();
				output.writeLong(transId);
			}
				break;
			case 3: {
				boolean downgradelocks = input.readBoolean();
				int commitOption = input.readInt();

				done();

				session.checkpoint(downgradelocks, commitOption);
				long transId = session.getCurrentTimeStamp();

				sendOk();
				output.writeLong(transId);
			}
				break;
			case 4: {
				int commitOption = input.readInt();

				done();

				session.commit(commitOption);

				// iterators do not outlive the transaction
				clearIterators();

				sendOk();
			}
				break;
			case 5: {
				done();

				session.rollback();

				// iterators do not outlive the transaction
				clearIterators();

				sendOk();
			}
				break;
			case 6: {
				boolean authSession = input.readBoolean();
				boolean prechecked = input.readBoolean();
				String username = input.readUTF();
				String password = input.readUTF();
				// Optional strings are encoded as a presence boolean followed by the UTF string;
				// false gives null.
				String databaseName = input.readBoolean() ? input.readUTF() : null;

				done();

				// With authSession true this session connects; with false a database is created
				// with the given values and nothing follows the status byte.
				if (authSession) {
					session.connectInternal(username, password, databaseName, prechecked);
				} else {
					assert !prechecked;
					server.createDatabase(username, password, databaseName);
				}

				sendOk();
				if (authSession) {
					output.writeLong(session.getDatabasePage());
					int userId = session.getUserId();
					output.writeInt(userId);
					// Group ids follow only for a nonzero user id, so the client has to read them
					// under the same condition.
					if (userId != 0) {
						int[] groupIds = session.getGroupIds();
						output.writeInt(groupIds.length);
						for (int i = 0; i < groupIds.length; i++) {
							output.writeInt(groupIds[i]);
						}
					}
				}
			}
				break;
			case 7: {
				boolean temporaryPage = input.readBoolean();
				long ownerId = input.readLong();

				done();

				long pageid = session.allocatePageId(ownerId, temporaryPage);
				sendOk();
				output.writeLong(pageid);
			}
				break;
			case 8: {
				boolean temporaryPage = input.readBoolean();
				// readSegment calls done(), so no separate call is needed here.
				AbstractSegment segment = readSegment();

				long pageid = session.allocateSegmentPageId(segment, temporaryPage);
				sendOk();
				output.writeLong(pageid);
			}
				break;
			case 9: {
				long pageid = input.readLong();

				done();

				session.releasePageById(pageid);
				sendOk();
			}
				break;
			case 10: {
				long pageid = input.readLong();

				done();

				AbstractSegment segRef = session.getSegmentRef(pageid);
				StoredDatabase dbRef = segRef.database();
				long dbPage = dbRef.getPageNumber();

				sendOk();
				output.writeLong(dbPage);
			}
				break;
			case 11: {
				long pageid = input.readLong();
				int lockType = input.readInt();

				done();

				Page page = session.getPage(pageid);
				byte[] data = page.getDataWithLock(lockType);

				sendOk();
				// No length prefix precedes the page bytes, so the client has to know their length
				// in advance.
				output.write(data);
			}
				break;
			case 12: {
				long pageid = input.readLong();
				int lockType = input.readInt();
				long receivedLSN = input.readLong();

				done();

				Page page = session.getPage(pageid);
				byte[] data = page.getDataWithLock(lockType);
				long requiredLSN = PageBuffer.readDataLsn(data);
				// Page bytes are resent only when the page's stored LSN differs from the client's;
				// for example, client LSN 5 and page LSN 5 send just true.
				boolean uptodate = receivedLSN == requiredLSN;

				sendOk();
				output.writeBoolean(uptodate);
				if (!uptodate) {
					output.write(data);
				}
			}
				break;
			case 13: {
				long ownerId = input.readLong();
				int lockType = input.readInt();

				done();

				boolean add = session.isPageLoaded(ownerId, lockType);

				sendOk();
				output.writeBoolean(add);
			}
				break;
			case 14: {
				long pageid = input.readLong();
				boolean updated = input.readBoolean();
				// The page data always follows the two header fields, so it must be consumed
				// whether or not the page could be prepared; startedReading tells the finally
				// block which case happened.
				boolean startedReading = false;
				try {
					Page page = updated ? session.getPage(pageid) : session.createPage(pageid);
					byte[] data = page.prepareForWrite(false);
					// Set before readFully, so the finally block does not try to skip bytes that
					// the failed read already consumed; an IOException there ends the connection
					// anyway.
					startedReading = true;
					input.readFully(data);
					done();
				} finally {
					if (!startedReading) {
						// skip the page data so the stream stays in sync
						int pageSize = server.getPageSize();
						for (int i = 0; i < pageSize; i++) {
							input.readByte();
						}
						done();
					}
				}

				sendOk();
			}
				break;
			case 15: {
				boolean mode = input.readBoolean();

				done();

				session.setReadOnlyMode(mode);
				// Reads the mode back after setting it and returns that value rather than echoing
				// the request.
				boolean actual = session.getReadOnlyMode();

				sendOk();
				output.writeBoolean(actual);
			}
				break;
			case 16: {
				long dbpage = input.readLong();

				done();

				StoredDatabase dbref = session.getDatabaseById(dbpage);
				// Ids are collected before sendOk so that a failure while iterating can still be
				// reported as an error response.
				ArrayList<String> segments = new ArrayList<String>();
				for (AbstractSegment seg : dbref.getSegments()) {
					segments.add(seg.getId());
				}
				int num = segments.size();

				sendOk();
				output.writeInt(num);
				for (int i = 0; i < num; i++) {
					output.writeUTF(segments.get(i));
				}
			}
				break;
			case 17: {
				long dbpage = input.readLong();
				String id = input.readUTF();
				String path = input.readBoolean() ? input.readUTF() : null;
				long maxSize = input.readLong();

				done();

				StoredDatabase dbref = session.getDatabaseById(dbpage);
				session.lookupObject(dbref, id, path, maxSize);

				sendOk();
			}
				break;
			case 18: {
				done();

				int wait = session.getWaitOption();

				sendOk();
				output.writeInt(wait);
			}
				break;
			case 19: {
				int wait = input.readInt();

				done();

				session.setWaitOption(wait);

				sendOk();
			}
				break;
			case 20: {
				String databaseName = input.readUTF();
				String dbaPassword = input.readUTF();
				String path = input.readBoolean() ? input.readUTF() : null;
				long maxSize = input.readLong();

				done();

				StoredDatabase dbref = session.getFederation().openDatabase(databaseName, dbaPassword, path, maxSize);
				long dbpage = dbref.getPageNumber();

				sendOk();
				output.writeLong(dbpage);
			}
				break;
			case 21: {
				String databaseName = input.readUTF();

				done();

				session.getFederation().deleteDatabase(databaseName);

				sendOk();
			}
				break;
			case 22: {
				done();

				ArrayList<String> names = new ArrayList<String>();
				for (String name : server.getDatabaseNames()) {
					names.add(name);
				}
				int num = names.size();

				sendOk();
				output.writeInt(num);
				for (int i = 0; i < num; i++) {
					output.writeUTF(names.get(i));
				}
			}
				break;
			case 23: {
				done();

				String key = server.getLicenseKey();

				sendOk();
				output.writeBoolean(key != null);
				if (key != null) {
					output.writeUTF(key);
				}
			}
				break;
			case 24: {
				String name = input.readUTF();

				done();

				boolean result = session.getFederation().hasDatabase(name);

				sendOk();
				output.writeBoolean(result);
			}
				break;
			case 25: {
				String newPassword = input.readUTF();

				done();

				session.getFederation().setSuperUserPassword(newPassword);

				sendOk();
			}
				break;
			case 26: {
				String key = input.readUTF();

				done();

				session.getFederation().setLicenseKey(key);

				sendOk();
			}
				break;
			case 27: {
				String name = input.readUTF();

				done();

				StoredDatabase dbref = session.getFederation().findDatabase(name);
				long dbpage = dbref.getPageNumber();

				sendOk();
				output.writeLong(dbpage);
			}
				break;
			case 28: {
				long pageid = input.readLong();
				boolean path = input.readBoolean();

				done();

				AbstractDataFile file = session.getObjectRef(pageid);
				// path selects the full path name instead of the file name; either may be null and
				// is sent with a presence flag.
				String name = path ? file.getPathName() : file.getFileName();

				sendOk();
				output.writeBoolean(name != null);
				if (name != null) {
					output.writeUTF(name);
				}
			}
				break;
			case 29: {
				long pageid = input.readLong();

				done();

				AbstractDataFile file = session.getObjectRef(pageid);
				long maxSize = file.getMaxFileSize();

				sendOk();
				output.writeLong(maxSize);
			}
				break;
			case 30: {
				long pageid = input.readLong();
				long maxSize = input.readLong();

				done();

				AbstractDataFile file = session.getObjectRef(pageid);
				file.setMaxFileSize(maxSize);

				sendOk();
			}
				break;
			case 31: {
				String path = input.readBoolean() ? input.readUTF() : null;
				long maxSize = input.readLong();
				AbstractSegment segment = readSegment();

				// readSegment already called done() here, after path and maxSize were read.
				AbstractDataFile file = segment.createFile(path, maxSize);
				long pageid = file.getFileId();

				sendOk();
				output.writeLong(pageid);
			}
				break;
			case 32: {
				AbstractSegment segment = readSegment();

				AbstractDataFile file = segment.defaultFile();
				long pageid = file.getFileId();

				sendOk();
				output.writeLong(pageid);
			}
				break;
			case 33: {
				AbstractSegment segment = readSegment();

				ArrayList<Long> files = new ArrayList<Long>();
				for (AbstractDataFile file : segment.getFiles()) {
					long id = file.getFileId();
					files.add(id);
				}
				int num = files.size();

				sendOk();
				output.writeInt(num);
				for (int i = 0; i < num; i++) {
					output.writeLong(files.get(i));
				}
			}
				break;
			case 34: {
				AbstractSegment segment = readSegment();

				segment.delete();

				sendOk();
			}
				break;
			case 35: {
				AbstractSegment segment = readSegment();

				String id = segment.getId();

				sendOk();
				output.writeUTF(id);
			}
				break;
			case 36: {
				long pageid = input.readLong();

				done();

				AbstractDataFile file = session.getObjectRef(pageid);
				long curSize = file.getCurrentFileSize();

				sendOk();
				output.writeLong(curSize);
			}
				break;
			case 37: {
				done();

				boolean keepLogFiles = session.getFederation().getKeepLogFiles();

				sendOk();
				output.writeBoolean(keepLogFiles);
			}
				break;
			case 38: {
				boolean keepLogFiles = input.readBoolean();

				done();

				session.getFederation().setKeepLogFiles(keepLogFiles);

				sendOk();
			}
				break;
			case 39: {
				done();

				// The id lets the client attach a second socket; request 40 takes that socket from
				// the listener and streams the backup over it.
				int id = listener.nextBackupId();

				sendOk();
				output.writeInt(id);
			}
				break;
			case 40: {
				int id = input.readInt();
				int options = input.readInt();

				done();

				Socket backupSocket = listener.takeBackupSocket(id);

				try {
					// getChannel is non-null only for a socket created from a SocketChannel;
					// otherwise the socket's stream is wrapped in a channel.
					WritableByteChannel channel = backupSocket.getChannel();
					if (channel == null) {
						OutputStream stream = backupSocket.getOutputStream();
						channel = Channels.newChannel(stream);
					}
					session.getFederation().backup(channel, options);
				} finally {
					// The backup socket is closed in every case; sendOk follows only a backup that
					// completed.
					backupSocket.close();
				}

				sendOk();
			}
				break;
			case 41: {
				// Each part of the Xid arrives as an unsigned length byte (0 to 255) followed by
				// that many bytes; the format id is always 0.
				int gtridLen = input.readUnsignedByte();
				final byte[] gtrid = new byte[gtridLen];
				input.readFully(gtrid);

				int bqualLen = input.readUnsignedByte();
				final byte[] bqual = new byte[bqualLen];
				input.readFully(bqual);

				done();

				Xid xid = new Xid() {
					@Override
					public int getFormatId() {
						return 0;
					}

					@Override
					public byte[] getGlobalTransactionId() {
						return gtrid;
					}

					@Override
					public byte[] getBranchQualifier() {
						return bqual;
					}
				};
				int status = session.xaPrepare(xid);

				sendOk();
				output.writeInt(status);
			}
				break;
			case 42: {
				done();

				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Session information is rendered as UTF-8 into memory and then sent with an int
				// length prefix.
				PrintWriter pw1 = new PrintWriter(new OutputStreamWriter(bos, "UTF-8")) {
					@Override
					public void println() {
						print('\n'); // make sure we always use '\n' on the client
						// also when the server uses '\r\n' by default
					}
				};
				server.printSessionInformation(pw1);
				pw1.flush();

				sendOk();
				output.writeInt(bos.size());
				bos.writeTo(output);
			}
				break;
			case 43: {
				done();

				String version = server.getServerInfo();

				sendOk();
				output.writeUTF(version);
			}
				break;
			case 44: {
				done();

				boolean enabled = server.usesJavaAuthentication();

				sendOk();
				output.writeBoolean(enabled);
			}
				break;
			case 45: {
				String databaseName = input.readBoolean() ? input.readUTF() : null;

				done();

				// authenticate may call back into JaasCallbackHandler, which writes intermediate
				// responses ending in false on this connection; the final response's leading true
				// marks it finished.
				String userName = session.authenticate(databaseName, new JaasCallbackHandler());

				sendOk();
				output.writeBoolean(true);
				output.writeUTF(userName);
				output.writeLong(session.getDatabasePage());
				int userId = session.getUserId();
				output.writeInt(userId);
				if (userId != 0) {
					int[] groupIds = session.getGroupIds();
					output.writeInt(groupIds.length);
					for (int i = 0; i < groupIds.length; i++) {
						output.writeInt(groupIds[i]);
					}
				}
			}
				break;
			case 46: {
				AbstractSegment segment = readSegment();

				long freeSpace = segment.getFreeSpace();

				sendOk();
				output.writeLong(freeSpace);
			}
				break;
			case 47: {
				boolean objectLevel = input.readBoolean();

				done();

				session.applyDebugMode(objectLevel);

				sendOk();
			}
				break;
			case 48: {
				long dbpage = input.readLong();
				String id = input.readUTF();
				String path = input.readBoolean() ? input.readUTF() : null;
				long maxSize = input.readLong();

				done();

				StoredDatabase dbref = session.getDatabaseById(dbpage);
				session.createObject(dbref, id, path, maxSize);

				sendOk();
			}
				break;
			case 49: {
				// The address is a serialized object subject to readObject's filter; a wrong type
				// fails the cast before done(), so the error is sent and the connection closed.
				SocketAddress address = (SocketAddress) readObject();

				done();

				boolean result = server.closeRemoteConnection(address);

				sendOk();
				output.writeBoolean(result);
			}
				break;
			case 50: {
				done();

				int numFiles = server.getMaxOpenDataFiles();

				sendOk();
				output.writeInt(numFiles);
			}
				break;
			case 51: {
				int numFiles = input.readInt();

				done();

				server.setMaxOpenDataFiles(numFiles);

				sendOk();
			}
				break;
			case 52: {
				boolean register = input.readBoolean();
				String id = input.readUTF();

				done();

				if (register) {
					session.getFederation().registerReplicator(id);
				} else {
					session.getFederation().unregisterReplicator(id);
				}

				sendOk();
			}
				break;
			case 53: {
				done();

				Iterator<String> replicators = session.getFederation().getReplicators();

				sendOk();
				// Streamed as entries of true plus a value, ended by false, so no count is needed
				// up front.
				while (true) {
					boolean next = replicators.hasNext();
					output.writeBoolean(next);
					if (!next) {
						break;
					}
					output.writeUTF(replicators.next());
				}
			}
				break;
			case 54: {
				int n = input.readInt();
				String[] replicatorIds = new String[n];
				for (int i = 0; i < n; i++) {
					replicatorIds[i] = input.readUTF();
				}

				done();
				// Set before shutdown runs, so a terminate call on this handler during shutdown
				// leaves the socket open for this response; the loop ends after this request.
				shutdownRequested = true;

				session.getFederation().shutdown(replicatorIds);

				sendOk();
			}
				break;
			case 55: {
				SocketAddress address = (SocketAddress) readObject();

				done();

				server.interruptClientSession(address);

				sendOk();
			}
				break;
			case 56: {
				done();

				session.abortSession();
				sendOk();
			}
				break;
			case 57: {
				done();

				Iterator<SocketAddress> connections = server.getRemoteConnections().iterator();

				sendOk();
				while (true) {
					boolean next = connections.hasNext();
					output.writeBoolean(next);
					if (!next) {
						break;
					}
					// Each address uses the length-prefixed serialization of writeObject.
					writeObject(connections.next());
				}
			}
				break;
			case 58: {
				done();

				MinetraSessionIf.TimeStamp timeStamp = session.getUpdateTimeStamp();
				// The cast requires the session's time stamp to be a BaseSession.TimeStampImpl;
				// its long value is what the client receives.
				long lsn = ((BaseSession.TimeStampImpl) timeStamp).longValue();

				sendOk();
				output.writeLong(lsn);
			}
				break;
			case 59: {
				long lsn = input.readLong();
				long timeout = input.readLong();

				done();

				// The client's long is wrapped back into the session's time stamp type before
				// waiting.
				MinetraSessionIf.TimeStamp timeStamp = new BaseSession.TimeStampImpl(lsn);
				boolean result = session.waitForTimeStamp(timeStamp, timeout);

				sendOk();
				output.writeBoolean(result);
			}
				break;
			case 60: {
				boolean suspend = input.readBoolean();
				int options = input.readInt();

				done();

				if (suspend) {
					session.getFederation().suspendDiskWrites(options);
				} else {
					session.getFederation().resumeDiskWrites();
				}
				sendOk();
			}
				break;
			case 61: {
				int valuesize = input.readInt();
				int options = input.readInt();
				AbstractSegment segment = readSegment();

				long rootpage = session.allocateSegment(segment, valuesize, options);

				sendOk();
				output.writeLong(rootpage);
			}
				break;
			case 62: {
				long rootpage = input.readLong();
				int len = input.readInt();
				byte[] searchKey = new byte[len];
				input.readFully(searchKey);

				done();

				session.getSegmentImpl(rootpage).writeHeader(searchKey);
				sendOk();
			}
				break;
			case 63: {
				long rootpage = input.readLong();
				int len = input.readInt();
				byte[] searchKey = new byte[len];
				input.readFully(searchKey);

				done();

				session.getSegmentImpl(rootpage).writeTrailer(searchKey);
				sendOk();
			}
				break;
			case 66: {
				long rootpage = input.readLong();
				int len = input.readInt();
				byte[] key = new byte[len];
				input.readFully(key);
				int lockType = input.readInt();

				done();

				Stamped iterator = session.getSegmentImpl(rootpage).readPage(key, lockType);
				// The iterator from readPage goes through sendIteratorBatch, which may register it
				// for request 69.
				sendIteratorBatch(iterator);
			}
				break;
			case 67: {
				long rootpage = input.readLong();
				done();
				session.getSegmentImpl(rootpage).compact();

				sendOk();
			}
				break;
			case 68: {
				// IndexCursor reads its own arguments from the input stream, so that call defines
				// the layout before done().
				IndexCursor iterator = IndexCursor.readIterator(session, input);

				done();

				iterator.advance();

				sendOk();
				// writePending writes the cursor's pending output after the status byte.
				iterator.writePending(output);
			}
				break;
			case 69: {
				int id = input.readInt();

				done();

				Stamped iterator = iterators.get(id);
				if (iterator == null) {
					// An unknown id, including one dropped by commit or rollback, gives an
					// OBJECT_CLOSED error.
					throw new MinetraException(MinetraException.OBJECT_CLOSED, Stamped.class.getName());
				}

				// Sends up to 8 further values per call; a count below 8 means hasTimestamp
				// returned false, while the entry stays in the map until commit or rollback.
				int n = 0;
				long[] values = null;
				if (iterator.hasTimestamp()) {
					values = new long[8];
					do {
						values[n++] = iterator.getTimestamp();
					} while (n < values.length && iterator.hasTimestamp());
				}

				sendOk();
				output.writeInt(n);
				for (int i = 0; i < n; i++) {
					output.writeLong(values[i]);
				}
			}
				break;
			case 70: {
				done();

				Map<String, Number> stats = server.getStatistics();

				sendOk();
				output.writeInt(stats.size());
				// Only key names are sent; request 71 fetches a single value by key.
				for (String key : stats.keySet()) {
					output.writeUTF(key);
				}
			}
				break;
			case 71: {
				String key = input.readUTF();

				done();

				long value = server.getStatistics().get(key).longValue();

				sendOk();
				output.writeLong(value);
			}
				break;
			case 72: {
				String key = input.readUTF();
				long oldValue = input.readLong();

				done();

				long newValue = server.getStatistics().put(key, oldValue).longValue();

				sendOk();
				output.writeLong(newValue);
			}
				break;
			case 73: {
				AbstractSegment segment = readSegment();

				boolean temporary = segment.isTemporary();

				sendOk();
				output.writeBoolean(temporary);
			}
				break;
			case 74: {
				long rootpage = input.readLong();
				int startLen = input.readInt();
				byte[] startKey;
				// A length of -1 encodes a null start key, while 0 is an empty key.
				if (startLen == -1) {
					startKey = null;
				} else {
					startKey = new byte[startLen];
					input.readFully(startKey);
				}

				boolean startPrefix = input.readBoolean();
				boolean startExclusive = input.readBoolean();
				boolean descending = input.readBoolean();

				done();

				IndexCursor iterator = session.getSegmentImpl(rootpage).beginRecord(startKey, null, startPrefix, false, startExclusive, false, descending);
				sendOk();
				iterator.writePending(output);
			}
				break;
			case 75: {
				AbstractSegment segment = readSegment();

				long[] result = session.getSegmentPages(segment);

				sendOk();
				output.writeLong(result[0]);
				output.writeLong(result[1]);
			}
				break;
			case 76: {
				long rootpage = input.readLong();
				String name = input.readUTF();
				boolean assignWhenMissing = input.readBoolean();

				done();

				int code = session.getIndexStore(rootpage).lookup(name, assignWhenMissing);

				sendOk();
				output.writeInt(code);
			}
				break;
			case 77: {
				long rootpage = input.readLong();
				int code = input.readInt();

				done();

				String name = session.getIndexStore(rootpage).get(code);

				sendOk();
				output.writeUTF(name);
			}
				break;
			case 78: {
				long rootpage = input.readLong();

				done();

				session.getIndexStore(rootpage).clear();

				sendOk();
			}
				break;
			case 79: {
				long rootpage = input.readLong();

				done();

				int capacity = session.getIndexStore(rootpage).getNumEntries();

				sendOk();
				output.writeInt(capacity);
			}
				break;
			case 80: {
				long rootpage = input.readLong();

				done();

				long id = session.getSegmentImpl(rootpage).allocateNextId();

				sendOk();
				output.writeLong(id);
			}
				break;
			case 81: {
				long rootpage = input.readLong();

				done();

				long id = session.getSegmentImpl(rootpage).peekNextId();

				sendOk();
				output.writeLong(id);
			}
				break;
			case 82: {
				long rootpage = input.readLong();
				long id = input.readLong();

				done();

				session.getSegmentImpl(rootpage).setNextId(id);

				sendOk();
			}
				break;
			case 83: {
				done();

				String[] replicationMasterAndId = server.getReplicatorIds();
				// Index 0 is the master and index 1 the id; each is sent with a presence flag.
				String master = replicationMasterAndId[0];
				String id = replicationMasterAndId[1];

				sendOk();
				output.writeBoolean(master != null);
				if (master != null) {
					output.writeUTF(master);
				}
				output.writeBoolean(id != null);
				if (id != null) {
					output.writeUTF(id);
				}
			}
				break;
			case 84: {
				String master = input.readBoolean() ? input.readUTF() : null;
				String replicatorId = input.readBoolean() ? input.readUTF() : null;

				done();

				session.getFederation().reconfigureReplicator(master, replicatorId);

				sendOk();
			}
				break;
			case 85: {
				long dbpage = input.readLong();

				done();

				StoredDatabase dbref = session.getDatabaseById(dbpage);
				String name = dbref.getName();

				sendOk();
				output.writeUTF(name);
			}
				break;
			case 86: {
				long dbpage = input.readLong();
				String newDatabaseName = input.readUTF();

				done();

				StoredDatabase dbref = session.getDatabaseById(dbpage);

				dbref.renameDatabase(newDatabaseName);

				sendOk();
			}
				break;
			case 87: {
				done();

				boolean storeStackTraceInLock = server.getStoreStackTraceInLock();

				sendOk();
				output.writeBoolean(storeStackTraceInLock);
			}
				break;
			case 88: {
				boolean storeStackTraceInLock = input.readBoolean();

				done();

				server.setStoreStackTraceInLock(storeStackTraceInLock);

				sendOk();
			}
				break;
			case 89: {
				long rootpage = input.readLong();
				int lockType = input.readInt();
				long timeout = input.readLong();

				done();

				long value = session.getSegmentImpl(rootpage).allocatePages(lockType, timeout);

				sendOk();
				output.writeLong(value);
			}
				break;
			case 90: {
				done();

				String name = session.getSessionName();

				sendOk();
				output.writeBoolean(name != null);
				if (name != null) {
					output.writeUTF(name);
				}
			}
				break;
			case 91: {
				String name = input.readBoolean() ? input.readUTF() : null;

				done();

				session.setSessionName(name);

				sendOk();
			}
				break;
			case 92: {
				long rootpage = input.readLong();

				done();

				long pages = session.getSegmentImpl(rootpage).getStoragePages();

				sendOk();
				output.writeLong(pages);
			}
				break;
			case 93: {
				long rootpage = input.readLong();

				done();

				long[] statistics = session.getSegmentImpl(rootpage).getFreePages();

				sendOk();
				output.writeLong(statistics[0]);
				output.writeLong(statistics[1]);
			}
				break;
			case 94: {
				long rootpage = input.readLong();

				done();

				int pages = session.getIndexStore(rootpage).getCapacity();

				sendOk();
				output.writeInt(pages);
			}
				break;
			case 95: {

				long rootpage = input.readLong();
				// The execution plan is read with readObject's length prefix and filter; the
				// prefix and suffix follow, each using -1 for null.
				ExecutionPlan query = (ExecutionPlan) readObject();
				int prefixLen = input.readInt();
				byte[] prefix;
				if (prefixLen == -1) {
					prefix = null;
				} else {
					prefix = new byte[prefixLen];
					input.readFully(prefix);
				}
				int suffixLen = input.readInt();
				byte[] suffix;
				if (suffixLen == -1) {
					suffix = null;
				} else {
					suffix = new byte[suffixLen];
					input.readFully(suffix);
				}
				done();

				Stamped iterator = session.getSegmentImpl(rootpage).fetchPage(query, prefix, suffix);
				sendIteratorBatch(iterator);
			}
				break;
			default:
				throw new MinetraException(MinetraException.INVALID_PARAMETER, "Unexpected request type " + type);
		}
	}

	/* ------------------------------------------------------------ */
	/* Other */
	/* ------------------------------------------------------------ */

	private void clearIterators() {
		iterators.clear();
		// Ids restart at 1 after clearing.
		iteratorCounter = 0;
	}

	/**
	 * Sends up to 8 values of the iterator; a full batch registers the iterator
	 * so the client can fetch the rest by id.
	 */
	private void sendIteratorBatch(Stamped iterator) throws IOException {
		// Example: an iterator with 3 values sends status 0, count 3, the three longs and id 0.
		// One with 20 values sends 8 values and a new id such as 1, and request 69 fetches the
		// rest. A null or empty iterator sends only status 0 and count 0, with no id.
		int n = 0;
		long[] values = null;
		int id = 0;
		if (iterator != null && iterator.hasTimestamp()) {
			values = new long[8];
			do {
				values[n++] = iterator.getTimestamp();
			} while (n < values.length && iterator.hasTimestamp());
			// Only a full batch can leave values behind, so only then is the iterator kept.
			if (n == values.length) {
				id = ++iteratorCounter;

				iterators.put(id, iterator);
			}
		}

		sendOk();
		output.writeInt(n);
		for (int i = 0; i < n; i++) {
			output.writeLong(values[i]);
		}
		if (n > 0) {
			output.writeInt(id);
		}
	}

	/* ------------------------------------------------------------ */
	/* Helper methods */
	/* ------------------------------------------------------------ */

	public void printSessionInformation(PrintWriter pw) {
		pw.println("Remote connection from " + socket);
	}

	/* ------------------------------------------------------------ */
	/* Callback handler */
	/* ------------------------------------------------------------ */

	private class JaasCallbackHandler implements CallbackHandler {

		// Transfers all non-static non-final fields of the object, including
		// fields that belong to superclasses. The JDK's own callbacks are filled
		// through their setters, as Java 17 does not open their fields to reflection.
		private void copyFields(Object src, Object dst) throws IllegalAccessException {
			if (dst instanceof NameCallback) {
				((NameCallback) dst).setName(((NameCallback) src).getName());
				return;
			}
			if (dst instanceof PasswordCallback) {
				((PasswordCallback) dst).setPassword(((PasswordCallback) src).getPassword());
				return;
			}
			if (dst instanceof TextInputCallback) {
				((TextInputCallback) dst).setText(((TextInputCallback) src).getText());
				return;
			}
			// Walks from the runtime class up to Object, copying each instance field from src to
			// dst; src is the client's filled copy of the same callback, so the classes are
			// expected to match.
			for (Class<?> clazz = dst.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				Field[] fields = clazz.getDeclaredFields();
				AccessibleObject.setAccessible(fields, true);
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
						continue;
					}
					Object value = field.get(src);
					field.set(dst, value);
				}
			}
		}

		/**
		 * Runs on the handler thread inside request 45's authenticate call. It sends an
		 * intermediate response of status 0, false for not finished and the serialized callbacks,
		 * then flushes and blocks. The client replies with true and filled callbacks, or with
		 * false and an UnsupportedCallbackException.
		 */
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			sendOk();
			output.writeBoolean(false); // not finished
			writeObject(callbacks);
			output.flush();

			// Now read the result
			successWritten = false;
			// successWritten was reset just above because the intermediate response is complete,
			// so a later error can still be reported with status 1 before the final sendOk.
			if (input.readBoolean()) {
				// all went fine
				Callback[] newCallbacks = (Callback[]) readObject(); // filled with content

				// copy the client's answers into the original callbacks
				for (int i = 0; i < callbacks.length; i++) {
					// Null entries are skipped; the client's array is matched by index, so it
					// needs at least as many entries.
					if (callbacks[i] != null) {
						try {
							copyFields(newCallbacks[i], callbacks[i]);
						} catch (IllegalAccessException iae) {
							UnsupportedCallbackException uce = new UnsupportedCallbackException(callbacks[i]);
							uce.initCause(iae);
							throw uce;
						}
					}
				}
				return;
			}

			// an UnsupportedCallbackException was thrown
			UnsupportedCallbackException uce = (UnsupportedCallbackException) readObject();
			// The client's UnsupportedCallbackException is rethrown to the authentication code.
			throw uce;
		}

	}

}
