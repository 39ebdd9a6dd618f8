/*
 * Forwards each session operation to a remote server over one DataSocket with a fixed
 * request/response exchange: a method writes a request code byte and its arguments, calls
 * readResponse to flush and read a status byte, then reads the reply fields in exactly the order
 * the server sends them. Construction runs a handshake that opens the connection and learns the
 * read-only flag. reconnect replays the session name, read-only mode, wait option and
 * authentication onto a fresh connection. All requests share the single connection field, so one
 * exchange must finish before the next starts. On IOException most methods close the connection,
 * roll back and rethrow a MinetraException with IO_ERROR; some first reconnect and retry once.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.transaction.xa.Xid;

/**
 * Session whose pages, segments, indexes, transactions and admin calls all run on the server;
 * local state is limited to the connection, the endpoint and the values reconnect must replay.
 */
final public class RemoteSession extends BaseSession {
    /**
     * Endpoint that supplies connections, the driver's timeout and the page size. It becomes null
     * in clearFields, and terminate and finalize treat null as "already released" and return at
     * once.
     */
    private ServerEndpoint server;
    /**
     * Current connection, or null after closeConnection. Methods that test for null call reconnect
     * first; the others write to it directly.
     */
    private DataSocket connection;
    /**
     * Last name the server accepted through sendSessionName; reconnect sends it again so a new
     * connection carries the same name.
     */
    private String sessionName;
    /**
     * Last wait option the server accepted through sendWaitOption; it stays 0 until one is set,
     * and reconnect replays it.
     */
    private int waitOption;

    /**
     * Opens and handshakes the connection at once. The ok flag stays false if initialize throws,
     * so the finally block can release the half-built session.
     */
    public RemoteSession(ServerEndpoint server) {
        boolean ok = false;
        try {
            this.server = server;
            initialize();
            ok = true;
        } finally {
            // On failure closes any opened connection and clears server and connection, so
            // finalize later sees server as null and does nothing.
            if (! ok) closeAndClear();
        }
    }

    @Override
    public void releaseResources() {
        // Releasing resources reruns the handshake on the existing connection, or on a new one if
        // it is null, and resets the read-only flag from the server's answer.
        initialize();
    }

    /**
     * Runs the handshake and stores the read-only flag it returns. An IOException closes the
     * connection and rolls back before it is rethrown as IO_ERROR, so the caller never gets a
     * session with a broken connection.
     */
    private void initialize() {
        try {
            boolean readonly = handshake();
            setReadOnlyFlag(readonly);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Opens a connection only when none exists, then sends the handshake. If anything fails, the
     * old connection is dropped and one fresh connection is tried; a second failure propagates as
     * IOException.
     */
    private boolean handshake() throws IOException {
        try {
            // Create a connection if necessary:
            if (connection == null) {
                connection = server.openConnection();
            }
            return sendHandshake();
        } catch (IOException io) {
            closeConnection();
            // The retry always uses a new connection, because the failed one may hold a partly
            // written request or an unread reply.
            connection = server.openConnection(); // Try again
            return sendHandshake();
        }
    }
    /**
     * Sends the opening bytes and waits for the server's status. When the driver's connection
     * timeout is nonzero, it applies only while waiting for that reply and is set back to 0 before
     * the read-only flag is read.
     */
    private boolean sendHandshake() throws IOException {
        connection.writeByte(0);

        connection.writeInt(1);
        int connectionTimeout = server.getDriver().getConnectionTimeout();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(connectionTimeout);
        }
        readResponse();
        if (connectionTimeout != 0) {
            connection.setSoTimeout(0);
        }

        // The boolean after a normal status is the server's read-only state for this session.
        return connection.readBoolean();
    }
    @Override
    public Server getKernel() {
        return server;
    }

    /**
     * Replaces the connection and restores session state in a fixed order: handshake, session
     * name, read-only mode, wait option, then authentication. Each later step writes on the new
     * connection, so the handshake must come first.
     */
    private void reconnect() throws IOException {
        closeConnection();
        connection = server.openConnection();
        // connection is already non-null here, so handshake sends on the new connection and opens
        // another one only if that send fails.
        boolean serverReadonly = handshake();
        // setSessionName catches its own IOException and turns it into a MinetraException, so a
        // failure at this step surfaces as that exception instead of an IOException.
        setSessionName(sessionName);
        boolean clientReadonly = getReadOnlyMode();
        // Read-only mode is sent only when the client's wish differs from what the new handshake
        // reported, and the server's reply becomes the local flag. Example: client true, server
        // false sends true, and whatever comes back is stored.
        if (clientReadonly != serverReadonly) {
            boolean actual = sendReadOnlyMode(clientReadonly);
            setReadOnlyFlag(actual);
        }
        setWaitOption(waitOption);
        // A session that was already connected authenticates again under its user and database
        // name, with an empty password and both authSession and prechecked set to true.
        if (isConnected()) {
            authenticate(getUserName(),
                    "",
                    getDatabaseNameValue(),
                    true, // force authentication
                    true
            );
        }
    }

    /**
     * For requests with no arguments: the single code byte can be resent whole, so one failure
     * leads to reconnect and one more attempt. The caller reads the reply fields afterwards.
     */
    private void sendRequest(byte request) throws IOException {
        if (connection == null) reconnect();
        try {
            connection.writeByte(request);
            readResponse();
        } catch (IOException e) {
            reconnect();
            connection.writeByte(request);
            readResponse();
        }
    }
    /**
     * Closes before rolling back, so any rollback work that reaches commitPages(false) finds
     * connection null and sends nothing on the dead link.
     */
    private void closeAndRollback() {
        closeConnection();
        rollback();
    }

    /**
     * Flushes first so the buffered request actually reaches the server before this side blocks on
     * the status byte. Status 0 returns so the caller can read its fields, 1 throws the server's
     * exception, 2 answers a stack-trace callback and then waits again, and anything else is an
     * IOException.
     */
    private void readResponse() throws IOException {
        connection.flush();
        int status = connection.readUnsignedByte();
        switch (status) {
        case 0: // Normal processing
            return;
        case 1: // Exception
            // The server's exception arrives as a serialized object and is thrown as a
            // RuntimeException on the client.
            RuntimeException rte = (RuntimeException) connection.readObject();
            if (rte instanceof MinetraInterruptedException) {
                // An interruption reported by the server also clears the local interrupt state, so
                // it is not reported a second time.
                clearInterrupt();
            }

            // Joins the server's frames on top of this thread's frames so the rethrown exception
            // shows both sides. Example: 3 server frames and 5 local frames give 8, with the
            // server's at index 0 to 2 and the local ones at 3 to 7.
            StackTraceElement[] top = rte.getStackTrace();
            StackTraceElement[] bottom = new Throwable().getStackTrace();
            StackTraceElement[] total = new StackTraceElement[top.length + bottom.length];
            System.arraycopy(top, 0, total, 0, top.length);
            System.arraycopy(bottom, 0, total, top.length, bottom.length);
            rte.setStackTrace(total);
            throw rte;
        // The server asks for this client's stack trace before it finishes; the trace is written
        // back, and the recursive call reads the real status. Several callbacks in a row nest one
        // call deeper each.
        case 2: // Callback
            StackTraceElement[] stackTrace = getStackTrace();
            connection.writeObject(stackTrace);
            readResponse();
            break;
        default:
            throw new IOException("Invalid status code " + status);
        }
    }

    @Override
    public void abortSession() {
        try {
            // A request with only a code byte, so sendRequest may reconnect and retry it.
            sendRequest((byte) 56);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public int getSessionId() {
        try {
            // After a normal status the server sends the id as one int.
            sendRequest((byte) 1);
            return connection.readInt();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Sends the user name, the password and an optional database name, written as a presence flag
     * followed by the text. When authSession is true the reply carries the database page and user
     * id, and a group list only if the user id is nonzero; user id 0 leaves groupIds null.
     * Example: user id 7 with 2 groups reads the int 2 and then two ints.
     */
    private void authenticate(String userName, String password, String databaseName,
                             boolean authSession, boolean prechecked) throws IOException {
        connection.writeByte(6);
        connection.writeBoolean(authSession);
        connection.writeBoolean(prechecked);
        connection.writeUTF(userName);
        connection.writeUTF(password);
        connection.writeBoolean(databaseName != null);
        if (databaseName != null) connection.writeUTF(databaseName);
        readResponse();
        if (authSession) {
            long databasePage = connection.readLong();
            int userId = connection.readInt();
            int [] groupIds = null;
            if (userId != 0) {
                int groups = connection.readInt();
                groupIds = new int[groups];
                for (int i = 0; i < groups; i++)
                    groupIds[i] = connection.readInt();
            }
            setConnectionInfo(databasePage, userId, groupIds);
        }
    }
    /**
     * Reconnects if no connection exists and retries the login once after an IOException.
     * reconnect itself may authenticate the previous user first, and this call then logs in with
     * the given credentials on top of that.
     */
    public void login(String userName, String password, String databaseName,
                             boolean authSession, boolean prechecked) {
        try {
            if (connection == null) reconnect();
            try {
                authenticate(userName, password, databaseName, authSession, prechecked);
            } catch (IOException e) {
                reconnect();
                authenticate(userName, password, databaseName, authSession, prechecked);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public long allocatePageId(long ownerId, boolean temporaryPage) {
        try {
            connection.writeByte(7);
            connection.writeBoolean(temporaryPage);
            connection.writeLong(ownerId);
            readResponse();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public long allocateSegmentPageId(AbstractSegment segmentRef, boolean temporaryPage) {
        try {
            connection.writeByte(8);
            connection.writeBoolean(temporaryPage);
            segmentRef.write(connection);
            readResponse();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void releasePageId(long id) {
        try {
            connection.writeByte(9);
            connection.writeLong(id);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public PageBuffer loadPageImpl(long pageid, int lockType) {
        try {
            PageBuffer p = getPageManager().lookupPage(pageid);
            if (p == null) {
                connection.writeByte(11);
                connection.writeLong(pageid);
                connection.writeInt(lockType);
                readResponse();
            } else {
                long lsn = p.getDataLsn();
                connection.writeByte(12);
                connection.writeLong(pageid);
                connection.writeInt(lockType);
                connection.writeLong(lsn);
                readResponse();
                boolean uptodate = connection.readBoolean();
                if (uptodate) {
                    // Up to date: no page bytes follow, so the cached buffer is returned as it is.
                    return p;
                }
            }
            // From here on the server has page bytes queued on the connection, and they must be
            // consumed whatever happens.
            byte[] data;
            try {
                p = getPageManager().createNewPage(pageid, null);
                data = p.getDataForUpdate();
            } catch (Error e) {
                // Skip the page data the server still sends:
                try {
                    int pageSize = server.getPageSize();
                    for (int i = 0; i < pageSize; i++) connection.readByte();
                } catch (Throwable t) {
                    // Ignore subsequent errors
                }
                throw e;
            }
            // readFully blocks until the whole data array is filled, so the page buffer's length
            // must match the number of bytes the server sends.
            connection.readFully(data);
            long reclsn = p.getDataLsn();
            // Only pages whose data LSN is nonzero are registered in the page manager. A page with
            // LSN 0 is returned to the caller but fetched again on the next load.
            if (reclsn != 0) {
                getPageManager().setPage(pageid, p);
            }

            return p;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public boolean isPageLoaded(long ownerId, int lockType) {
        try {
            // Sends the owner id and lock type and returns the server's boolean answer.
            connection.writeByte(13);
            connection.writeLong(ownerId);
            connection.writeInt(lockType);
            readResponse();
            return connection.readBoolean();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void writePage(PageBuffer pageImpl, boolean updated) {
        try {
            // The page is released from the page manager and its content released before the bytes
            // are taken, so the write sends the buffer's final data.
            getPageManager().releasePage(this, pageImpl);
            pageImpl.releaseContent();
            long pageid = pageImpl.getPageId();
            byte[] data = pageImpl.getData();
            connection.writeByte(14);
            connection.writeLong(pageid);
            connection.writeBoolean(updated);
            // Writes the whole data array after the page id and updated flag; the server reads one
            // page of bytes.
            connection.write(data);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public AbstractSegment getSegmentRef(long pageid) {
        // Builds a local reference without contacting the server; any I/O happens later through
        // the reference.
        return new PageSegmentRef(this, pageid);
    }

    @Override
    public AbstractSegment lookupSegment(StoredDatabase database, String id, boolean useDefault) {
        // Builds a SegmentId locally; whether the id exists is not checked here.
        return new SegmentId(this, database, id, useDefault);
    }

    @Override
    public AbstractDataFile getObjectRef(long pageid) {
        // Builds a DataFile reference for the page without any request.
        return new DataFile(this, pageid);
    }

    public StoredDatabase getDatabaseForPage(long pageid) {
        try {
            // The server replies with the database's page, which getDatabaseById turns into a
            // StoredDatabase.
            connection.writeByte(10);
            connection.writeLong(pageid);
            readResponse();
            long dbPage = connection.readLong();
            return getDatabaseById(dbPage);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public IterableIterator<RemoteSegmentRef> listSegments(final StoredDatabase database) {
        try {
            // Every name is read before the iterator is returned, so the connection is free for
            // other requests while the caller iterates. Example: 3 names give an iterator whose
            // fourth next throws NoSuchElementException.
            long dbpage = database.getContextId();
            connection.writeByte(16);
            connection.writeLong(dbpage);
            readResponse();
            int num = connection.readInt();
            final String[] names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
            return new ReadOnlyIterator<RemoteSegmentRef>() {
                private int index;
                public boolean hasNext() {
                    return index < num;
                }
                public RemoteSegmentRef next() {
                    if (index == num) throw new NoSuchElementException();
                    String name = names[index++];
                    // Each element is a new SegmentId with useDefault false, built when next is
                    // called.
                    return new SegmentId(RemoteSession.this, database, name, false);
                }
            };
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public String getDatabaseName(StoredDatabase database) {
        try {
            // The database is identified to the server by its context id; the reply is one UTF
            // string.
            long dbpage = database.getContextId();
            connection.writeByte(85);
            connection.writeLong(dbpage);
            readResponse();
            return connection.readUTF();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void renameSegment(StoredDatabase database, String newDatabaseName) {
        try {
            // Sends the database's context id followed by the new name and expects only a status.
            long dbpage = database.getContextId();
            connection.writeByte(86);
            connection.writeLong(dbpage);
            connection.writeUTF(newDatabaseName);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void onBegin() {
        try {
            // The long in the reply becomes the current timestamp for the transaction that is
            // starting.
            sendRequest((byte) 2);
            long transId = connection.readLong();
            setCurrentTimeStamp(transId);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    @Override
    public void commitCheckpoint(boolean downgradeLocks, int commitOption) {
        try {
            // Sends the lock flag and commit option; the long in the reply replaces the current
            // timestamp.
            connection.writeByte(3);
            connection.writeBoolean(downgradeLocks);
            connection.writeInt(commitOption);
            readResponse();
            long transId = connection.readLong();
            setCurrentTimeStamp(transId);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    @Override
    public void commitPages(boolean commit, int commitOption) {
        try {
            // A commit always writes its request, while a rollback writes only if a connection
            // exists. The timestamp is reset to 0 in both cases once the server has answered.
            if (commit) {
                connection.writeByte(4);
                connection.writeInt(commitOption);
                readResponse();
            } else {
                // The connection may already be closed
                if (connection != null) {
                    connection.writeByte(5);
                    readResponse();
                }
            }
            setCurrentTimeStamp(0);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void doConnect(String userName, String password, String databaseName, boolean prechecked) {
        // Connecting always fetches session information, because authSession is passed as true.
        login(userName, password, databaseName, true, prechecked);
    }

    @Override
    public String authenticate(String databaseName, CallbackHandler callbackHandler) {
        try {
            // Runs the server-driven login dialogue: each round the server either finishes with
            // the user's details or sends callbacks for the local handler to fill.
            connection.writeByte(45);
            connection.writeBoolean(databaseName != null);
            if (databaseName != null) connection.writeUTF(databaseName);
            while (true) {
                readResponse();
                boolean done = connection.readBoolean();
                if (done) {
                    String userName = connection.readUTF();
                    long databasePage = connection.readLong();
                    int userId = connection.readInt();
                    int [] groupIds = null;
                    if (userId != 0) {
                        int groups = connection.readInt();
                        groupIds = new int[groups];
                        for (int i = 0; i < groups; i++) {
                            groupIds[i] = connection.readInt();
                        }
                    }
                    setConnectionInfo(databasePage, userId, groupIds);
                    return userName;
                } else {
                    // The server's callbacks are given to the handler. Success returns true and
                    // the filled callbacks; UnsupportedCallbackException returns false and the
                    // exception, and the loop then reads the server's next status. An IOException
                    // from the handler leaves through the outer catch.
                    Callback[] callbacks = (Callback[]) connection.readObject();
                    try {
                        callbackHandler.handle(callbacks);
                        connection.writeBoolean(true);
                        connection.writeObject(callbacks);
                    } catch (UnsupportedCallbackException uce) {
                        connection.writeBoolean(false);
                        connection.writeObject(uce);
                    }
                }
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void onRollback() {}

    @Override
    public AbstractSegment createObject(StoredDatabase database, String id, String path, long maxSize) {
        try {
            // Sends the context id, the id, an optional path and the size limit. The returned
            // SegmentId is built from the given id, not from reply data.
            connection.writeByte(17);
            connection.writeLong(database.getContextId());
            connection.writeUTF(id);
            connection.writeBoolean(path != null);
            if (path != null) connection.writeUTF(path);
            connection.writeLong(maxSize);
            readResponse();
            return new SegmentId(this, database, id, false);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    @Override
    public AbstractSegment lookupObject(StoredDatabase database, String id, String path, long maxSize) {
        try {
            // Same argument layout as createObject under a different request code, and likewise
            // returns a SegmentId built locally.
            connection.writeByte(48);
            connection.writeLong(database.getContextId());
            connection.writeUTF(id);
            connection.writeBoolean(path != null);
            if (path != null) connection.writeUTF(path);
            connection.writeLong(maxSize);
            readResponse();
            return new SegmentId(this, database, id, false);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public Federation getFederation() {
        // Requires that no database is set on this session; the admin object is built locally.
        checkDatabaseNotSet();
        return new RemoteDatabaseAdmin(this);
    }

    public int getWaitOption() {
        try {
            // Asks the server each time rather than returning the cached waitOption field.
            sendRequest((byte) 18);
            int wait = connection.readInt();
            return wait;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * The cached waitOption changes only after readResponse returns normally, so a rejected value
     * is never replayed by reconnect.
     */
    private void sendWaitOption(int option) throws IOException {
        connection.writeByte(19);
        connection.writeInt(option);
        readResponse();
        waitOption = option;
    }
    public void setWaitOption(int option) {
        // checkJoined must pass before anything is sent. When isOpen() is true the option is sent
        // once with no reconnect or retry; otherwise a missing connection is reopened and a failed
        // send is retried once.
        checkJoined();
        try {
            if (isOpen()) sendWaitOption(option);
            else {
                if (connection == null) reconnect();
                try {
                    sendWaitOption(option);
                } catch (IOException ie) {
                    reconnect();
                    sendWaitOption(option);
                }
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * The server's boolean reply is the mode it actually applied, which may differ from the one
     * requested.
     */
    private boolean sendReadOnlyMode(boolean mode) throws IOException {
        connection.writeByte(15);
        connection.writeBoolean(mode);
        readResponse();
        return connection.readBoolean();
    }
    @Override
    public boolean applyReadOnlyMode(boolean mode) {
        // Reopens a missing connection and retries once after an IOException; the server's
        // resulting mode is returned.
        try {
            if (connection == null) reconnect();
            try {
                return sendReadOnlyMode(mode);
            } catch (IOException ie) {
                reconnect();
                return sendReadOnlyMode(mode);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public void onInterrupt() {
        // No request byte is written here; the connection's publishLocalAddress receives the
        // server endpoint.
        connection.publishLocalAddress(server);
    }

    /**
     * The socket address travels as a serialized object; the reply has no fields.
     */
    private void sendAddress(SocketAddress address) throws IOException {
        connection.writeByte(55);
        connection.writeObject(address);
        readResponse();
    }
    public void interruptRemoteSession(SocketAddress address) {
        try {
            if (connection == null) reconnect();
            try {
                sendAddress(address);
            } catch (IOException e) {
                reconnect();
                sendAddress(address);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        try {
            // The server's LSN is wrapped in a local timestamp object.
            sendRequest((byte) 58);
            long lsn = connection.readLong();
            return new BaseSession.TimeStampImpl(lsn);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * Sends the target LSN and timeout and returns whether the server reports that LSN as reached.
     */
    private boolean waitForLsn(long lsn, long timeout) throws IOException {
        connection.writeByte(59);

        connection.writeLong(lsn);
        connection.writeLong(timeout);
        readResponse();
        boolean reached = connection.readBoolean();
        return reached;
    }
    public boolean waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp, long timeout) {
        // The cast accepts only timestamps built as BaseSession.TimeStampImpl, such as those from
        // getUpdateTimeStamp; any other implementation throws ClassCastException before anything
        // is sent.
        BaseSession.TimeStampImpl ts = (BaseSession.TimeStampImpl) timeStamp;
        long lsn = ts.longValue();
        try {
            if (connection == null) reconnect();
            try {
                return waitForLsn(lsn, timeout);
            } catch (IOException e) {
                reconnect();
                return waitForLsn(lsn, timeout);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public StoredDatabase createDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
        try {
            // The path is optional and sent after a presence flag; the reply's database page is
            // resolved through getDatabaseById.
            connection.writeByte(20);
            connection.writeUTF(databaseName);
            connection.writeUTF(dbaPassword);
            connection.writeBoolean(path != null);
            if (path != null) connection.writeUTF(path);
            connection.writeLong(maxSize);
            readResponse();
            long dbpage = connection.readLong();
            return getDatabaseById(dbpage);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void deleteDatabase(String databaseName) {
        try {
            // Expects only a status; errors arrive as exceptions thrown by readResponse.
            connection.writeByte(21);
            connection.writeUTF(databaseName);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public IterableIterator<String> getDatabaseNames() {
        try {
            // Reads a count and that many names before returning; a count of 0 gives an empty
            // iterator.
            sendRequest((byte) 22);
            int num = connection.readInt();
            String[] names = new String[num];
            for (int i = 0; i < num; i++) {
                names[i] = connection.readUTF();
            }
            return WrappedIterator.of(Arrays.asList(names).iterator());
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public String getLicenseKey() {
        try {
            sendRequest((byte) 23);
            // A false flag means no key and gives null; otherwise a UTF string follows.
            String key = connection.readBoolean() ? connection.readUTF() : null;
            return key;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public boolean hasDatabase(String name) {
        try {
            // Sends the name and returns the server's boolean reply.
            connection.writeByte(24);
            connection.writeUTF(name);
            readResponse();
            return connection.readBoolean();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void setSuperUserPassword(String newPassword) {
        try {
            // Expects only a status in reply.
            connection.writeByte(25);
            connection.writeUTF(newPassword);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void setLicenseKey(String key) {
        try {
            // Expects only a status in reply.
            connection.writeByte(26);
            connection.writeUTF(key);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public StoredDatabase openDatabase(String name) {
        try {
            // The reply is a database page, resolved locally through getDatabaseById.
            connection.writeByte(27);
            connection.writeUTF(name);
            readResponse();
            long dbpage = connection.readLong();
            return getDatabaseById(dbpage);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public String getPageName(long pageid, boolean path) {
        try {
            // The path flag goes with the page id; the reply's presence flag gives null when the
            // server has no name.
            connection.writeByte(28);
            connection.writeLong(pageid);
            connection.writeBoolean(path);
            readResponse();
            String name = connection.readBoolean() ? connection.readUTF() : null;
            return name;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public long getMaxSize(long pageid) {
        try {
            // Returns the long the server replies for the page.
            connection.writeByte(29);
            connection.writeLong(pageid);
            readResponse();
            long maxSize = connection.readLong();
            return maxSize;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void setMaxSize(long pageid, long maxSize) {
        try {
            // Sends the page id and the new limit; only a status comes back.
            connection.writeByte(30);
            connection.writeLong(pageid);
            connection.writeLong(maxSize);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public AbstractDataFile createFile(AbstractSegment segment, String path, long maxSize) {
        try {
            // Here the optional path and size come before the segment's own serialization, unlike
            // allocateSegmentPageId; the server reads them in this order.
            connection.writeByte(31);
            connection.writeBoolean(path != null);
            if (path != null) connection.writeUTF(path);
            connection.writeLong(maxSize);
            segment.write(connection);
            readResponse();
            long pageid = connection.readLong();
            return new DataFile(this, pageid);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public AbstractDataFile createFileInSegment(AbstractSegment segment) {
        try {
            // Only the segment is sent; the reply's page id becomes a new DataFile.
            connection.writeByte(32);
            segment.write(connection);
            readResponse();
            long pageid = connection.readLong();
            return new DataFile(this, pageid);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public IterableIterator<DataFile> listFiles(AbstractSegment segment) {
        try {
            // All page ids are read first and wrapped as DataFile references, so an empty segment
            // gives an empty iterator.
            connection.writeByte(33);
            segment.write(connection);
            readResponse();
            int num = connection.readInt();
            DataFile [] files = new DataFile[num];
            for (int i = 0; i < num; i++) {
                long pageid = connection.readLong();
                files[i] = new DataFile(this, pageid);
            }
            return WrappedIterator.of(Arrays.asList(files).iterator());
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public long getSegmentLength(AbstractSegment segment) {
        try {
            // The segment serializes itself, and the reply is one long.
            connection.writeByte(46);
            segment.write(connection);
            readResponse();
            return connection.readLong();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void deleteSegment(AbstractSegment segment) {
        try {
            // Expects only a status in reply.
            connection.writeByte(34);
            segment.write(connection);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public String getSegmentId(AbstractSegment segment) {
        try {
            // Returns the segment's id as the server spells it.
            connection.writeByte(35);
            segment.write(connection);
            readResponse();
            String id = connection.readUTF();
            return id;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public boolean hasSegment(AbstractSegment segment) {
        try {
            // Returns the server's boolean answer for the serialized segment.
            connection.writeByte(73);
            segment.write(connection);
            readResponse();
            return connection.readBoolean();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public long getCurrentSize(long pageid) {
        try {
            // Returns the long the server replies for the page.
            connection.writeByte(36);
            connection.writeLong(pageid);
            readResponse();
            long curSize = connection.readLong();
            return curSize;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public boolean getKeepLogFiles() {
        try {
            // A request with no arguments, written directly without the reconnect and retry of
            // sendRequest.
            connection.writeByte(37);
            readResponse();
            return connection.readBoolean();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void setKeepLogFiles(boolean keepLogFiles) {
        try {
            // Sends the flag and expects only a status.
            connection.writeByte(38);
            connection.writeBoolean(keepLogFiles);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Copies until the input reports end of stream, filling the buffer as far as possible before
     * each write. Example: 20000 bytes go out as 8192, 8192 and 3616, and the read returning -1
     * ends both loops after the last partial buffer is written.
     */
    private static void copyChannel(ReadableByteChannel in, WritableByteChannel out) throws IOException {
        int bufsize = 8192;
        // A direct buffer of 8192 bytes is reused for every block, so memory use does not grow
        // with the backup size.
        ByteBuffer buf = ByteBuffer.allocateDirect(bufsize);
        int bytes;
        do {
            buf.clear();
            do {
                bytes = in.read(buf);
            } while (buf.hasRemaining() && bytes >= 0);
            buf.flip();
            while (buf.hasRemaining()) out.write(buf);
        } while (bytes >= 0);
    }

    public void backup(WritableByteChannel out, int options) {
        try {
            // The first exchange returns an id that ties the separate backup socket to this
            // session.
            connection.writeByte(39);
            readResponse();
            int id = connection.readInt();

            // The backup data travels on its own socket, so the main connection only carries the
            // start request and the final status.
            Socket backupSocket = server.openSocket();
            try {
                // Five-byte opening message: a leading byte, then the id written by Page.writeInt
                // at offset 1.
                byte[] buf = new byte[5];
                buf[0] = 2;
                Page.writeInt(buf, 1, id);
                backupSocket.getOutputStream().write(buf);
                InputStream backupStream = backupSocket.getInputStream();
                // Blocks until the server answers on the backup socket; the byte's value is not
                // used. The start request is sent only after this.
                backupStream.read(); // Await first byte

                connection.writeByte(40);
                connection.writeInt(id);
                connection.writeInt(options);
                // Flushed without reading a response: the main connection's status is read only
                // after the whole stream has been copied.
                connection.flush();

                ReadableByteChannel channel = backupSocket.getChannel();
                // Socket.getChannel returns null for sockets not created through a SocketChannel,
                // so the input stream is wrapped instead.
                if (channel == null) channel = Channels.newChannel(backupStream);
                copyChannel(channel, out);
            } finally {
                // Closed in finally so the socket is released even if copying fails.
                backupSocket.close();
            }

            // Reads the server's final status for the backup on the main connection.
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private void sendReplicatorRegistration(boolean register, String id) {
        // The null check runs before any byte is written, so a null id never leaves half a request
        // on the connection.
        Assert.paramNotNull(id, "id");
        try {
            connection.writeByte(52);
            connection.writeBoolean(register);
            connection.writeUTF(id);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void registerReplicator(String id) {
        // Sends the registration with the register flag set to true.
        sendReplicatorRegistration(true, id);
    }
    public void unregisterReplicator(String id) {
        // Same request with the flag set to false.
        sendReplicatorRegistration(false, id);
    }
    public IterableIterator<String> getReplicators() {
        try {
            // The reply is a list in which each name is preceded by a true flag and the list ends
            // with false.
            sendRequest((byte) 53);
            ArrayList<String> replicators = new ArrayList<String>();
            while (connection.readBoolean()) replicators.add(connection.readUTF());
            return WrappedIterator.of(replicators.iterator());
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void shutdown(String [] replicatorIds) {
        // Requires that no database is set and that the session is not open before anything is
        // sent.
        checkDatabaseNotSet();
        checkNotOpen();
        try {
            connection.writeByte(54);
            // A null array is sent as a count of 0, the same as an empty array.
            if (replicatorIds == null) {
                connection.writeInt(0);
            } else {
                connection.writeInt(replicatorIds.length);
                for (int i = 0; i < replicatorIds.length; i++)
                    connection.writeUTF(replicatorIds[i]);
            }
            readResponse();
        } catch (IOException ioe) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }
    }
    /**
     * Sends the suspend flag and options together; only a status comes back.
     */
    private void sendDiskWriteSuspend(boolean suspend, int options) throws IOException {
        connection.writeByte(60);
        connection.writeBoolean(suspend);
        connection.writeInt(options);
        readResponse();
    }
    private void suspendWrites(boolean suspend, int options) {
        // Reopens a missing connection and retries once after an IOException.
        try {
            if (connection == null) reconnect();
            try {
                sendDiskWriteSuspend(suspend, options);
            } catch (IOException ie) {
                reconnect();
                sendDiskWriteSuspend(suspend, options);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public void suspendDiskWrites(int options) {
        // Requires that no database is set on this session.
        checkDatabaseNotSet();
        suspendWrites(true, options);
    }
    public void resumeDiskWrites() {
        checkDatabaseNotSet();
        // Resuming sends options as 0.
        suspendWrites(false, 0);
    }
    private void sendReplicatorConfig(String master, String replicatorId) throws IOException {
        // Each value is optional and sent as a presence flag followed by the text when it is not
        // null.
        connection.writeByte(84);
        connection.writeBoolean(master != null);
        if (master != null) connection.writeUTF(master);
        connection.writeBoolean(replicatorId != null);
        if (replicatorId != null) connection.writeUTF(replicatorId);
        readResponse();
    }
    public void reconfigureReplicator(String master, String replicatorId) {
        // Requires that no database is set; then sends with one reconnect-and-retry.
        checkDatabaseNotSet();
        try {
            if (connection == null) reconnect();
            try {
                sendReplicatorConfig(master, replicatorId);
            } catch (IOException ie) {
                reconnect();
                sendReplicatorConfig(master, replicatorId);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }


    @Override
    public int xaPrepareImpl(Xid xid) {
        try {
            // Each part of the transaction id is sent as a one-byte length followed by its bytes.
            // Xid limits both parts to 64 bytes, which fits in that byte. The reply is the
            // server's int prepare result.
            byte[] gtrid = xid.getGlobalTransactionId();
            byte[] bqual = xid.getBranchQualifier();
            connection.writeByte(41);
            connection.writeByte(gtrid.length);
            connection.write(gtrid);
            connection.writeByte(bqual.length);
            connection.write(bqual);
            readResponse();
            return connection.readInt();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    private byte[] readSessionInfo() throws IOException {
        // The reply is an int length followed by exactly that many raw bytes.
        connection.writeByte(42);
        readResponse();
        int length = connection.readInt();
        byte [] data = new byte [length];
        connection.readFully(data);
        return data;
    }
    public void printSessionInformation(PrintWriter pw) {
        // Gets the bytes with one reconnect-and-retry, then decodes them as UTF-8 and prints each
        // line.
        byte [] data;
        try {
            if (connection == null) reconnect();
            try {
                data = readSessionInfo();
            } catch (IOException ie) {
                reconnect();
                data = readSessionInfo();
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        String info;
        try {
            info = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
        // StringTokenizer returns no empty tokens, so blank lines are dropped. Example: "a\n\nb"
        // prints two lines, a and b.
        StringTokenizer tokenizer = new StringTokenizer(info, "\n");
        while (tokenizer.hasMoreTokens()) {
            pw.println(tokenizer.nextToken());
        }
        pw.flush();
    }

    public String getServerInfo() {
        try {
            // A request with no arguments through sendRequest; the reply is one UTF string.
            sendRequest((byte) 43);
            return connection.readUTF();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public int getMaxOpenDataFiles() {
        try {
            // A request with no arguments through sendRequest; the reply is one int.
            sendRequest((byte) 50);
            int max = connection.readInt();
            return max;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private void sendMaxOpenDataFiles(int numFiles) throws IOException {
        // Sends the number and expects only a status.
        connection.writeByte(51);
        connection.writeInt(numFiles);
        readResponse();
    }
    public void setMaxOpenDataFiles(int numFiles) {
        try {
            // Reopens a missing connection and retries once after an IOException.
            if (connection == null) reconnect();
            try {
                sendMaxOpenDataFiles(numFiles);
            } catch (IOException ie) {
                reconnect();
                sendMaxOpenDataFiles(numFiles);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    public boolean usesJavaAuthentication() {
        try {
            // A request with no arguments; the reply is one boolean.
            sendRequest((byte) 44);
            boolean authenticate = connection.readBoolean();
            return authenticate;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    private void readReplicatorAddresses(List<SocketAddress> result) throws IOException {
        // Appends to the caller's list. Each address arrives as a serialized object after a true
        // flag, and a false flag ends the list.
        connection.writeByte(57);
        readResponse();
        while (connection.readBoolean()) {
            SocketAddress address = (SocketAddress) connection.readObject();
            result.add(address);
        }
    }
    public void getReplicatorAddresses(List<SocketAddress> result) {
        // Reopens a missing connection and retries once after an IOException.
        try {
            if (connection == null) reconnect();
            try {
                readReplicatorAddresses(result);
            } catch (IOException ie) {
                reconnect();
                readReplicatorAddresses(result);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    private boolean sendHasAddress(SocketAddress address) throws IOException {
        // The address is sent as a serialized object; the reply is the server's boolean.
        connection.writeByte(49);
        connection.writeObject(address);
        readResponse();
        boolean result = connection.readBoolean();
        return result;
    }
    public boolean hasAddress(SocketAddress address) {
        // Reopens a missing connection and retries once after an IOException.
        try {
            if (connection == null) reconnect();
            try {
                return sendHasAddress(address);
            } catch (IOException ie) {
                reconnect();
                return sendHasAddress(address);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    // ==== Indexing support ========================================================

    @Override
    public long allocateSegment(AbstractSegment segment, int valuesize, int options) {
        // Sends the value size, options and then the segment; the reply's long is returned as a
        // page id.
        try {
            connection.writeByte(61);
            connection.writeInt(valuesize);
            connection.writeInt(options);
            segment.write(connection);
            readResponse();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public ConcurrentIndexStore getSegmentImpl(long rootpage) {
        // Builds a local adapter for the root page; no request is sent.
        return new RootedIndexAdapter(this, rootpage);
    }

    public void indexInsert(long rootpage, byte[] searchKey) {
        try {
            // The key is sent as an int length followed by its bytes, so the server reads exactly
            // that many bytes.
            connection.writeByte(62);
            connection.writeLong(rootpage);
            connection.writeInt(searchKey.length);
            connection.write(searchKey);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void indexDelete(long rootpage, byte[] searchKey) {
        try {
            // Same key layout as indexInsert under a different request code.
            connection.writeByte(63);
            connection.writeLong(rootpage);
            connection.writeInt(searchKey.length);
            connection.write(searchKey);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void openCursor(IndexCursor iterator, long rootpage, byte[] startKey, boolean startPrefix, boolean startExclusive, boolean descending) {
        try {
            // A null start key is sent as length -1 with no bytes, which keeps it apart from an
            // empty key of length 0. The three flags follow the key in a fixed order.
            connection.writeByte(74);
            connection.writeLong(rootpage);
            if (startKey == null) {
                connection.writeInt(-1);
            } else {
                connection.writeInt(startKey.length);
                connection.write(startKey);
            }
            connection.writeBoolean(startPrefix);
            connection.writeBoolean(startExclusive);
            connection.writeBoolean(descending);
            readResponse();
            // The cursor reads its own part of the reply from the connection, viewed as a
            // DataInput.
            iterator.readPending((DataInput) connection);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void advanceCursor(IndexCursor iterator) {
        try {
            // The cursor writes its own state as the request body and then reads the next part of
            // the reply.
            connection.writeByte(68);
            iterator.writeState(connection);
            readResponse();
            iterator.readPending((DataInput) connection);
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public Stamped searchIndex(long rootpage, byte[] key, int lockType) {
        try {
            // The lock type comes after the key bytes; the reply is decoded by readSearchResult.
            connection.writeByte(66);
            connection.writeLong(rootpage);
            connection.writeInt(key.length);
            connection.write(key);
            connection.writeInt(lockType);
            readResponse();
            return readSearchResult();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public Stamped queryIndex(long rootpage, ExecutionPlan query, byte[] prefix, byte[] suffix) {
        try {
            // The plan is sent as a serialized object. A null prefix or suffix is sent as length
            // -1, an empty one as length 0.
            connection.writeByte(95);
            connection.writeLong(rootpage);
            connection.writeObject(query);
            if (prefix == null) {
                connection.writeInt(-1);
            } else {
                connection.writeInt(prefix.length);
                connection.write(prefix);
            }
            if (suffix == null) {
                connection.writeInt(-1);
            } else {
                connection.writeInt(suffix.length);
                connection.write(suffix);
            }
            readResponse();
            return readSearchResult();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Reads a count, that many longs and then an int id; a count of 0 returns null without reading
     * an id. Example: count 2 reads two longs and then the id.
     */
    private Stamped readSearchResult() throws IOException {
        int n = connection.readInt();
        if (n == 0) return null;
        long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = connection.readLong();
        int id = connection.readInt();
        return new LongIterator(this, id, values);
    }

    public long[] getValues(int id) {
        // Id 0 returns null without contacting the server; otherwise a reply count of 0 also gives
        // null.
        if (id == 0) return null;
        try {
            connection.writeByte(69);
            connection.writeInt(id);
            readResponse();
            int n = connection.readInt();
            if (n == 0) return null;
            long[] values = new long[n];
            for (int i = 0; i < n; i++) values[i] = connection.readLong();
            return values;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public long acquireLock(long rootpage, int lockType, long timeout) {
        try {
            // Sends the root page, lock type and timeout; the long in the reply is returned as a
            // page id.
            connection.writeByte(89);
            connection.writeLong(rootpage);
            connection.writeInt(lockType);
            connection.writeLong(timeout);
            readResponse();
            long pageid = connection.readLong();
            return pageid;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public long[] getIndexStats(long rootpage) {
        try {
            // The reply holds two longs, returned as key count at index 0 and node count at index
            // 1.
            connection.writeByte(93);
            connection.writeLong(rootpage);
            readResponse();
            long numberOfKeys = connection.readLong();
            long numberOfNodes = connection.readLong();
            return new long[] {numberOfKeys, numberOfNodes};
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public long getKeyCount(long rootpage) {
        try {
            // Returns the long the server replies for the root page.
            connection.writeByte(92);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readLong();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void dropIndex(long rootpage) {
        try {
            // Expects only a status in reply.
            connection.writeByte(67);
            connection.writeLong(rootpage);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public long allocateNextId(long rootpage) {
        try {
            // Returns the long the server replies for the root page.
            connection.writeByte(80);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readLong();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public long peekNextId(long rootpage) {
        try {
            // Same layout as allocateNextId under a different request code; returns the server's
            // long.
            connection.writeByte(81);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readLong();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void setNextId(long rootpage, long id) {
        try {
            // Sends the root page and the value; only a status comes back.
            connection.writeByte(82);
            connection.writeLong(rootpage);
            connection.writeLong(id);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    // ==== IndexSupport support ========================================================
    @Override
    public long[] getSegmentPages(AbstractSegment context) {
        // The two longs in the reply are returned in the order they arrive.
        try {
            connection.writeByte(75);
            context.write(connection);
            readResponse();
            long[] result = new long[2];
            result[0] = connection.readLong();
            result[1] = connection.readLong();
            return result;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    @Override
    public IndexStore getIndexStore(long rootpage) {
        // Builds a local name store for the root page; no request is sent.
        return new SessionNameBase(this, rootpage);
    }

    public int getOrAssignNameCode(long rootpage, String name, boolean assignWhenMissing) {
        try {
            // The name and the assign flag go with the root page; the reply is one int code.
            connection.writeByte(76);
            connection.writeLong(rootpage);
            connection.writeUTF(name);
            connection.writeBoolean(assignWhenMissing);
            readResponse();
            return connection.readInt();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public String getNameForCode(long rootpage, int code) {
        try {
            // Returns the UTF string the server sends for the code.
            connection.writeByte(77);
            connection.writeLong(rootpage);
            connection.writeInt(code);
            readResponse();
            return connection.readUTF();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public void compactIndex(long rootpage) {
        try {
            // Expects only a status in reply.
            connection.writeByte(78);
            connection.writeLong(rootpage);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public int getIndexLevel(long rootpage) {
        try {
            // Returns the int the server replies for the root page.
            connection.writeByte(94);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readInt();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public int getIndexPageSize(long rootpage) {
        try {
            // Returns the int the server replies for the root page.
            connection.writeByte(79);
            connection.writeLong(rootpage);
            readResponse();
            return connection.readInt();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public String[] getReplicationInfo() {
        try {
            // Two optional strings, each after a presence flag, returned as a two-element array
            // that may hold nulls.
            sendRequest((byte) 83);
            String replicationMaster = connection.readBoolean() ? connection.readUTF() : null;
            String replicationId = connection.readBoolean() ? connection.readUTF() : null;
            return new String[] {replicationMaster, replicationId};
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public Set<String> getKeys() {
        try {
            sendRequest((byte) 70);
            int n = connection.readInt();
            // Capacity 2n with load factor 0.5 gives room for n keys without a resize. Example: n
            // = 5 asks for 10, which the set rounds up to 16 with a threshold of 8. Server order
            // is kept and a repeated key is stored once.
            Set<String> keys = new LinkedHashSet<String>(n << 1, 0.5f);
            for (int i = 0; i < n; i++) {
                String key = connection.readUTF();
                keys.add(key);
            }
            return keys;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Sends the key and returns the long in the reply.
     */
    private long getCounter(String key) throws IOException {
        connection.writeByte(71);
        connection.writeUTF(key);
        readResponse();
        return connection.readLong();
    }
    public long getCounterValue(String key) {
        try {
            // Reopens a missing connection and retries once after an IOException.
            if (connection == null) reconnect();
            try {
                return getCounter(key);
            } catch (IOException ie) {
                reconnect();
                return getCounter(key);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    /**
     * Sends the key and the value as given, and returns the long the server replies.
     */
    private long setCounter(String key, long newValue) throws IOException {
        connection.writeByte(72);
        connection.writeUTF(key);
        connection.writeLong(newValue);
        readResponse();
        return connection.readLong();
    }
    public long incrementCounter(String key, long newValue) {
        try {
            // Reopens a missing connection and retries once after an IOException.
            if (connection == null) reconnect();
            try {
                return setCounter(key, newValue);
            } catch (IOException ie) {
                reconnect();
                return setCounter(key, newValue);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public boolean getStoreStackTraceInLock() {
        try {
            // A request with no arguments; the reply is one boolean.
            sendRequest((byte) 87);
            return connection.readBoolean();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Sends the flag and expects only a status.
     */
    private void sendStoreStackTraceInLock(boolean storeStackTraceInLock) throws IOException {
        connection.writeByte(88);
        connection.writeBoolean(storeStackTraceInLock);
        readResponse();
    }
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        try {
            // Reopens a missing connection and retries once after an IOException.
            if (connection == null) reconnect();
            try {
                sendStoreStackTraceInLock(storeStackTraceInLock);
            } catch (IOException ie) {
                reconnect();
                sendStoreStackTraceInLock(storeStackTraceInLock);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public String getSessionName() {
        try {
            // Asks the server each time; a false presence flag gives null rather than the cached
            // field.
            sendRequest((byte) 90);
            return connection.readBoolean() ? connection.readUTF() : null;
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * A null name is sent as a false flag. The cached sessionName is updated only after the server
     * accepts it, so reconnect replays the last accepted name.
     */
    private void sendSessionName(String name) throws IOException {
        connection.writeByte(91);
        connection.writeBoolean(name != null);
        if (name != null) connection.writeUTF(name);
        readResponse();
        sessionName = name;
    }

    public void setSessionName(String name) {
        try {
            // Reopens a missing connection and retries once after an IOException. reconnect also
            // calls this method.
            if (connection == null) reconnect();
            try {
                sendSessionName(name);
            } catch (IOException ie) {
                reconnect();
                sendSessionName(name);
            }
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }
    @Override
    public void applyDebugMode(boolean objectLevel) {
        try {
            // Sends the object-level flag and expects only a status.
            connection.writeByte(47);
            connection.writeBoolean(objectLevel);
            readResponse();
        } catch (IOException e) {
            closeAndRollback();
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }


    // ==== Housekeeping ========================================================
    public void terminate() {
        // Returns at once if the session was already released. checkNotOpen must pass, then the
        // connection is handed back to the endpoint rather than closed.
        if (server==null) return;
        checkNotOpen();
        try {
            DataSocket myConnection = connection;
            if (myConnection!=null) {
                server.attachConnection(myConnection);
            }
        } finally {
            // Runs even if attachConnection throws, so the session never keeps a connection it has
            // given back.
            clearFields();
        }
    }
    /**
     * After this, server being null makes terminate and finalize return at once.
     */
    private void clearFields() {
        server = null;
        connection = null;
    }
    @Override
    public void finalize() {
        // A session still open has its connection closed outright; one that is not open goes
        // through terminate, which hands its connection back.
        if (server==null) return;
        if (isOpen()) closeAndClear();
        else terminate();
    }
    /**
     * Closes the connection and clears both fields even if closing throws.
     */
    private void closeAndClear() {
        try {
            closeConnection();
        } finally {
            clearFields();
        }
    }
    /**
     * Does nothing when there is no connection; otherwise the connection is detached from the
     * endpoint and the field set to null, so later null checks trigger reconnect.
     */
    private void closeConnection() {
        DataSocket myConnection = connection;
        if (myConnection!=null) {
            server.detachConnection(connection);
            connection = null;
        }
    }
}
