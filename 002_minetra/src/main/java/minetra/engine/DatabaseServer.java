/*
 * Opens one local federation from its XML bootstrap file and serves as the hub for its databases,
 * data files, transaction and log managers, cleaners and replication links. The constructor loads
 * and locks the bootstrap file. It then either leaves every manager null when the file is not
 * writable, or builds the managers, runs log recovery and starts as a master or as a replica. The
 * databases map is also the monitor that guards configuration changes, and every such change is
 * committed by writing a ".new" bootstrap, moving the current one to ".old" and renaming the new
 * one into place. Page ids are mapped to files through the dataFiles array, which is indexed by
 * file id. Replication state is kept in the replicators map, whose registered ids may hold a null
 * entry until a master attaches.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.LicenseKeyCheck;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

import org.apache.xmlbeans.XmlException;

/**
 * Reference to a single local MinetraDatabase federation.
 */
@SuppressWarnings("serial")
public final class DatabaseServer extends Server {

    /**
     * Fixed in the constructor: true when the bootstrap file could not be written. In that case
     * the transaction, log, checkpoint and cleaner fields below all stay null.
     */
    private final boolean readOnly;
    private final TransactionManager transactionManager;
    /**
     * The next four fields are built eagerly and handed out as-is by their getters, without the
     * checkOpen call that the manager getters make.
     */
    private final LockManager stackTraceSettings = new LockManager();
    private final LockTable resourceRegistry = new LockTable();
    private final SessionRegistry statistics = new SessionRegistry();
    private final LogManager logManager;
    /**
     * Null on a read-only federation, as is cleaner; closeDatabases checks both for null for this
     * reason.
     */
    private final SegmentCleaner checkpointManager;
    private final IndexCleaner cleaner;
    private final PageOwnerMap monitor = new PageOwnerMap();

    /**
     * Indexed by file id, with null slots for ids not in use. The array is replaced rather than
     * resized in place, so readers that hold the old reference keep a consistent array.
     */
    private SegmentFile[] dataFiles = new SegmentFile[0];
    /**
     * Insertion-ordered, so names and the bootstrap file list databases in the order they were
     * added. This object is also the monitor for every configuration change.
     */
    private final Map<String, ServerDatabase> databases = new LinkedHashMap<String, ServerDatabase>();
    /**
     * Seeded with the highest transaction id found by recovery, so new ids continue after it.
     */
    private final AtomicLong transactionCounter = new AtomicLong();
    private final String bootstrapFilename;
    /**
     * The open bootstrap file and its lock on the first byte; both are null while the lock is
     * released, for example during a configuration rewrite.
     */
    private RandomAccessFile lockFile;
    /**
     * System property key that marks this bootstrap file as open inside this JVM; null when no
     * such mark is held.
     */
    private String lockPropertyName;
    private FileLock fileLock;
    private String logPath;
    private long logId;
    private String licenseKey;
    private String encryptedPassword;
    private final ShutdownThread shutdownHook;
    private boolean keepLogFiles;
    /**
     * Counts running backups of both kinds. canCheckpoint refuses while it is above zero.
     */
    private int activeBackups;
    /**
     * Set only by backups that do not carry option bit 4, which allows at most one such backup at
     * a time.
     */
    private boolean backupRunning;
    private String version;
    private final PageWriter pageWriter = new PageWriter();
    private String javaAuthConfig;
    private MinetraNameHandlerIf nameHandler;

    // 0: not a replica, 1: replica, 2: being turned into a master
    private int replicatorMode;
    /**
     * Present only while replicatorMode is not 0; cleared once the replica has been turned into a
     * master.
     */
    private ReplicationClient replicator;
    /**
     * Registered replicator ids mapped to their attached master link. An entry is null while that
     * replicator is registered but not connected.
     */
    private final Map<String, ReplicationMaster> replicators = new LinkedHashMap<String, ReplicationMaster>();
    /**
     * Last open log file number reported per replicator id. It is a synchronized map, and
     * iteration over it still takes its own monitor, as attachReplicator does.
     */
    private final Map<String, Integer> replicatorOpenLogFiles = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Incremented by readPage for each page read from a data file.
     */
    @Metric(name = "file pages read", index = 0)
    private long filePagesRead;

    /**
     * Incremented by writeRawPage for each page written to a data file.
     */
    @Metric(name = "file pages written", index = 1)
    private long filePagesWritten;

    @Metric(name = "transaction commits", index = 2)
    public long transactionCommits;

    @Metric(name = "transaction rollbacks", index = 3)
    public long transactionRollbacks;

    @Metric(name = "transaction checkpoints", index = 4)
    public long transactionCheckpoints;

    /**
     * Threads made here are daemon threads, so they do not keep the JVM alive. Any exception they
     * do not catch is routed to this server.
     */
    @Override
    public Thread newThread(Runnable target, String name) {
        Thread thread = new Thread(target, name);
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        return thread;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Guard used by every configuration mutator before it touches the bootstrap file.
     */
    public void checkWritable() {
        if (isReadOnly()) {
            throw new MinetraException(MinetraException.FEDERATION_READONLY);
        }
    }

    /**
     * Two layers of exclusion. A system property keyed by the canonical path blocks a second open
     * within the same JVM, and an exclusive file lock on byte 0 blocks other processes. tryLock
     * returns null when another process holds the lock, and it throws OverlappingFileLockException
     * when this JVM already holds an overlapping lock; both cases become FEDERATION_ALREADY_OPEN.
     */
    private void lockBootstrapFile() throws IOException {
        File bsfile = new File(this.bootstrapFilename);
        this.lockPropertyName = "com.minetra.kernel.serverLock" + bsfile.getCanonicalPath();
        String oldValue = System.getProperty(this.lockPropertyName);
        if ("true".equals(oldValue)) {
            throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, bsfile.getAbsolutePath());
        }
        System.setProperty(this.lockPropertyName, "true");
        if (!bsfile.isFile()) {
            throw new MinetraException(MinetraException.FEDERATION_NOT_FOUND, bsfile.getAbsolutePath());
        }
        // The file stays open in "rw" mode for as long as the lock is held, because releasing the
        // lock needs this channel.
        this.lockFile = new RandomAccessFile(bsfile, "rw");
        try {
            this.fileLock = this.lockFile.getChannel().tryLock(0L, 1L, false);
        } catch (OverlappingFileLockException e) {
            throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, bsfile.getAbsolutePath());
        }
        if (this.fileLock == null) {
            throw new MinetraException(MinetraException.FEDERATION_ALREADY_OPEN, bsfile.getAbsolutePath());
        }

    }

    /**
     * Fills version, page size, license, password hash, log settings, databases, segments, data
     * files and replicator ids from the parsed document. Each data file is registered under the id
     * stored in the file, so the ids decide the slots in dataFiles.
     */
    private void loadConfig(FileInputStream input) throws XmlException, IOException {
        ServerDocument document = ServerDocument.Factory.parse(input);
        ServerType server = document.getServer();
        this.version = server.getVersion();
        this.setPageSize(server.getPagesize());
        this.licenseKey = server.getLicense();
        this.encryptedPassword = server.getPasswd();

        LogType log = server.getLog();
        this.logPath = log.getPath();
        this.logId = log.getId();
        this.keepLogFiles = log.getKeepLogFiles();

    
        for (DatabaseType database : server.getDatabaseList()) {
            String name = database.getName();
            ServerDatabase db = new ServerDatabase(this, name);
            this.databases.put(name, db);
            for (SegmentType segment : database.getSegmentList()) {
                Segment seg = Segment.create(db, segment.getId(), segment.getTemp(), segment.getVersion());
                db.addSegment(seg);
                for (FileType file : segment.getFileList()) {
                    String path = file.getPath();
                    int id = file.getId();
                    // The stored path is kept as written, and the File is resolved against the
                    // bootstrap file's location.
                    SegmentFile datafile = new SegmentFile(seg, resolvePath(path), path, id, this.readOnly);
                    seg.addFile(datafile);
                    registerDataFile(id, datafile);
                }
            }
        }

        for (ReplicatorType replicator : server.getReplicatorList()) {
            // Replicators start as registered but not attached; attachReplicator fills in the link
            // later.
            this.replicators.put(replicator.getId(), null);
        }
    }

    /**
     * Returns whether the federation can be written. A writable file is locked before it is
     * parsed, so that another opener is detected early. The lock is then released for the read and
     * taken again after the version check, which leaves the file locked when this method returns
     * true.
     */
    private boolean checkFileAndLoad() throws IOException {
        File bsfile = new File(this.bootstrapFilename);
        if (!bsfile.isFile()) {
            throw new MinetraException(MinetraException.FEDERATION_NOT_FOUND, bsfile.getAbsolutePath());
        }
        boolean readwrite = bsfile.canWrite();
        if (readwrite) {
            this.lockBootstrapFile();
            this.releaseLocks();
        }
        FileInputStream input = new FileInputStream(this.bootstrapFilename);
        try {
            this.loadConfig(input);
        } catch (XmlException e) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, e);
        } finally {
            input.close();
        }

        // Only one exact version string is accepted; any other value, including a missing one, is
        // rejected with both the expected and the found string.
        if (!"X-Hive/DB 5.0".equals(this.version)) {
            throw new MinetraException(MinetraException.INCORRECT_FEDERATION_SCHEMA, new String[] { "X-Hive/DB 5.0", this.version });
        }
        if (readwrite) {
            this.lockBootstrapFile();
        }

        return readwrite;
    }

    /**
     * Grows the array to exactly id + 1 entries when needed. For example, with length 3 and id 5,
     * a new array of 6 is made, slots 0 to 2 are copied and slots 3 and 4 stay null.
     */
    private void registerDataFile(int id, SegmentFile file) {
        if (id >= this.dataFiles.length) {
            SegmentFile[] nf = new SegmentFile[id + 1];
            System.arraycopy(this.dataFiles, 0, nf, 0, this.dataFiles.length);
            this.dataFiles = nf;
        }
        this.dataFiles[id] = file;
    }

    /**
     * Returns the live map, because callers synchronize on it as the configuration lock. Reading
     * it directly bypasses that lock.
     */
    public Object getDatabaseMap() {
        checkOpen();
        return this.databases;
    }

    /**
     * Writes the whole current state, not a delta, so any in-memory change must already be applied
     * before this is called.
     */
    private void writeConfig(File file) throws IOException {
        FederationManager.writeBootstrap(file, this.version, this.getPageSize(), this.licenseKey, this.encryptedPassword, this.logPath, this.logId,
                this.keepLogFiles, this.replicators, this.databases.values());
    }

    /**
     * Each resource is cleared from its field before it is released. This makes the method
     * idempotent and leaves no stale reference if release or close throws.
     */
    private void releaseLocks() throws IOException {
        if (this.lockPropertyName != null) {
            System.setProperty(this.lockPropertyName, "false");
            this.lockPropertyName = null;
        }
        if (this.fileLock != null) {
            FileLock lock = this.fileLock;
            this.fileLock = null;
            lock.release();
        }
        if (this.lockFile != null) {
            RandomAccessFile file = this.lockFile;
            this.lockFile = null;
            file.close();
        }
    }

    /**
     * Returns an exception rather than throwing one when the change can still be rolled back, and
     * callers undo their in-memory change when it is non-null. The steps run in this order: write
     * and re-parse ".new", drop the lock, move the current file to ".old", then append and flush
     * the bootstrap log record. A failure in any of these leaves the current name either intact or
     * recoverable from ".old".
     */
    public MinetraException commitConfigChange(byte[] logRecord) {
        assert Thread.holdsLock(this.getDatabaseMap());
        File newfile;
        File currentfile;
        File oldfile;
        try {
            checkWritable();
            String newfilename = this.bootstrapFilename + ".new";
            newfile = new File(newfilename);
            this.writeConfig(newfile);
            // Parses the file just written, so a document that cannot be read back fails here,
            // before the current file is touched.
            ServerDocument.Factory.parse(newfile);
            // The lock is released before the renames, since the locked current file has to be
            // moved.
            this.releaseLocks();
            currentfile = new File(this.bootstrapFilename);
            String oldfilename = this.bootstrapFilename + ".old";
            oldfile = new File(oldfilename);
            oldfile.delete();
            if (!currentfile.renameTo(oldfile)) {
                throw new IOException("Could not rename " + currentfile.getAbsolutePath() + " to " + oldfile.getAbsolutePath());
            }
            // The log record is made durable before the new file takes the current name, so the
            // logged change is flushed before the bootstrap file shows it.
            if (logRecord != null) {
                LogManager lm = this.getLogManager();
                long lsn = lm.appendRecord(logRecord, logRecord.length);
                lm.flushTo(lsn);
            }
        } catch (Throwable t) {
            return new MinetraException(MinetraException.IO_ERROR, t);
        }
        // From this point a failure cannot be rolled back cleanly. The code tries to restore
        // ".old" under the current name, logs the error and throws SERVER_TERMINATED instead of
        // returning an exception.
        try {
            if (!newfile.renameTo(currentfile)) {
                oldfile.renameTo(currentfile);
                throw new IOException("Could not rename " + newfile.getAbsolutePath() + " to " + currentfile.getAbsolutePath());
            }
            // Relocks the freshly renamed file, so the federation is locked again on success.
            this.lockBootstrapFile();
            return null;
        } catch (Throwable t) {
            this.logUncaught(t);
            throw new MinetraException(MinetraException.SERVER_TERMINATED, t);
        }
    }

    public RandomAccessFile getLockFile() {
        assert Thread.holdsLock(this.getDatabaseMap());
        return this.lockFile;
    }

    /**
     * The file number is taken from the page id. An id beyond the table gives null, as does a
     * freed slot.
     */
    public SegmentFile getFileForPage(long pageid) {
        int fileno = getFileNumber(pageid);
        if (fileno >= this.dataFiles.length) {
            return null;
        }
        return this.dataFiles[fileno];
    }

    /**
     * The page offset taken from the id is in pages, and it is converted to a byte offset by
     * multiplying with the page size.
     */
    private long pageOffset(long pageid) {
        return getPageOffset(pageid) * this.getPageSize();
    }

    /**
     * Fills the caller's buffer from the file that owns the page. It fails with INTERNAL_ERROR
     * when no file is registered for the page.
     */
    public void readPage(long pageid, byte[] data) {
        this.checkOpen();
        long offset = this.pageOffset(pageid);
        SegmentFile file = this.getFileOrFail(pageid);
        this.filePagesRead++;
        this.pageWriter.readPage(file, offset, data);
    }

    /**
     * Writes the buffer unchanged at the page's byte offset.
     */
    public void writeRawPage(long pageid, byte[] data) {
        this.checkOpen();
        long offset = this.pageOffset(pageid);
        SegmentFile file = this.getFileOrFail(pageid);
        this.filePagesWritten++;
        this.pageWriter.writePage(file, offset, data);
    }

    private SegmentFile getFileOrFail(long pageid) {
        SegmentFile file = this.getFileForPage(pageid);
        if (file == null) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "No file found for pageid " + Long.toHexString(pageid));
        }
        return file;
    }

    /**
     * Iterates the array reference read at call time and skips null slots.
     */
    public void syncFiles(boolean metadata) {
        for (int i = 0; i < this.dataFiles.length; i++) {
            SegmentFile f = this.dataFiles[i];
            if (f != null) {
                this.pageWriter.syncFile(f, metadata);
            }
        }
    }

    public TransactionManager getTransactionManager() {
        this.checkOpen();
        return this.transactionManager;
    }

    public LockManager getStackTraceSettings() {
        return this.stackTraceSettings;
    }

    public LockTable getResourceRegistry() {
        return this.resourceRegistry;
    }

    public SessionRegistry getWaiterMap() {
        return this.statistics;
    }

    public SegmentCleaner getCheckpointManager() {
        this.checkOpen();
        return this.checkpointManager;
    }

    public IndexCleaner getCleaner() {
        this.checkOpen();
        return this.cleaner;
    }

    public PageOwnerMap getMonitor() {
        return this.monitor;
    }

    public LogManager getLogManager() {
        this.checkOpen();
        return this.logManager;
    }

    public String getLogPath() {
        return this.logPath;
    }

    public long getLogId() {
        return this.logId;
    }

    public String getBootstrapFilename() {
        return this.bootstrapFilename;
    }

    /**
     * Fails once the server is closed; otherwise each call gives a new session bound to this
     * server.
     */
    @Override
    public DbSession createSession() {
        this.checkOpen();
        DbSession session = new DbSession(this);
        return session;
    }

    /**
     * A local server keeps no remote connections, so nothing is added to the list and no socket
     * can be closed.
     */
    @Override
    public void fillRemoteConnections(List<SocketAddress> result) {
    }

    @Override
    public boolean closeRemoteSocket(SocketAddress address) {
      return false;
    }

    /**
     * Bit 4 of options marks a standalone backup, which can run alongside others. Without it, only
     * one backup runs at a time. For example, options 0 while another such backup is running
     * throws BACKUP_IN_PROGRESS. The finally block undoes exactly what the synchronized block set,
     * even when the backup fails.
     */
    public void backup(WritableByteChannel out, int options) {
        this.checkOpen();
        this.checkWritable();
        boolean nonStandalone = (options & 4) == 0;
        synchronized (this) {
            if (nonStandalone) {
                if (this.backupRunning) {
                    throw new MinetraException(MinetraException.BACKUP_IN_PROGRESS);
                }
                this.backupRunning = true;
            }
            ++this.activeBackups;
        }
        try {
            FederationBackup.backup(this, out, options);
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        } finally {
            synchronized (this) {
                --this.activeBackups;
                if (nonStandalone) {
                    this.backupRunning = false;
                }
            }
        }

    }

    public boolean getKeepLogFiles() {
        return this.keepLogFiles;
    }

    /**
     * Rewrites the bootstrap file only when the value actually changes. The field is not restored
     * on failure.
     */
    public void setKeepLogFiles(boolean keepLogFiles) {
        this.checkWritable();
        synchronized (this.getDatabaseMap()) {
            if (keepLogFiles != this.keepLogFiles) {
                this.keepLogFiles = keepLogFiles;
                MinetraException exc = this.commitConfigChange(null);
                if (exc != null) {
                    throw exc;
                }
            }
        }
    }

    /**
     * Returns null for an unknown name; getDatabase turns that null into DATABASE_NOT_FOUND.
     */
    public ServerDatabase findDatabase(String name) {
        ServerDatabase result;
        synchronized (this.getDatabaseMap()) {
            result = this.databases.get(name);
        }
        return result;
    }

    public ServerDatabase getDatabase(String name) {
        ServerDatabase db = this.findDatabase(name);
        if (db == null) {
            throw new MinetraException(MinetraException.DATABASE_NOT_FOUND, name);
        }
        return db;
    }

    /**
     * Copies the names under the lock, so the returned iterator is a snapshot that later adds or
     * drops do not affect.
     */
    @Override
    public IterableIterator<String> getDatabaseNames() {
        WrappedIterator result;
        synchronized (this.getDatabaseMap()) {
            result = WrappedIterator.of(Collections.unmodifiableList(new ArrayList<String>(this.databases.keySet())).iterator());
        }
        return result;
    }

    public boolean hasDatabase(String name) {
        synchronized (this.getDatabaseMap()) {
            return this.databases.containsKey(name);
        }
    }

    private void putDatabase(String name, ServerDatabase database) {
        assert Thread.holdsLock(this.getDatabaseMap());
        this.databases.put(name, database);
    }

    private void removeDatabase(String name) {
        assert Thread.holdsLock(this.getDatabaseMap());
        this.databases.remove(name);
    }

    /**
     * Removes the entry under the old name and checks that it is the given database. If another
     * database was stored there, it is put back under its own current name before the error is
     * thrown.
     */
    public void renameDatabase(ServerDatabase database, String oldDatabaseName, String newDatabaseName) {
        assert Thread.holdsLock(this.getDatabaseMap());
        ServerDatabase oldDatabase = this.databases.remove(oldDatabaseName);
        if (oldDatabase != database) {
            if (oldDatabase != null) {
                this.databases.put(oldDatabase.getName(), oldDatabase);
            }
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Found incorrect database");
        }
        this.databases.put(newDatabaseName, database);
    }

    /**
     * With redo set, an existing name returns null, no bootstrap log record is built and the new
     * database is not initialized. When commitConfigChange fails, the database is taken out of the
     * map and its file is unregistered; the file is closed only outside redo.
     */
    public ServerDatabase createDatabase(DbSession session1, String databaseName, String dbaPassword, String path, long maxSize, boolean redo) {
        synchronized (this.getDatabaseMap()) {
            if (this.hasDatabase(databaseName)) {
                if (redo) {
                    return null;
                }
                throw new MinetraException(MinetraException.DATABASE_EXISTS, databaseName);
            }
            byte[] log = redo ? null : BootstrapLog.pathRecord(databaseName, path);
            ServerDatabase db = new ServerDatabase(this, databaseName);
            Segment segment = Segment.create(db, "default", false, 1);
            db.addSegment(segment);
            // Creates the segment's first file, numbered 0 within the segment, under the given
            // path.
            SegmentFile file = this.createDataFile(redo, segment, path, 0);
            segment.addFile(file);
            this.putDatabase(databaseName, db);
            MinetraException exc = this.commitConfigChange(log);
            if (exc != null) {
                this.removeDatabase(databaseName);
                this.removeDataFile(file);
                // closeDataFile also deletes the file; a file that existed before a redo is kept.
                if (!redo) {
                    this.closeDataFile(file);
                }
                throw exc;
            }
            // These steps run only after the new bootstrap is committed. The header, the super
            // page and the initial contents are written through sessions, and the maximum size is
            // applied only when maxSize is non-zero.
            if (!redo) {
                file.clearHeader(session1);
                segment.logSuperPage(session1);
                DbSession session2 = this.createSession();
                session2.setSessionName("database");
                session2.setConnectionInfo(db.getDatabasePageId(), 0, null);
                // Runs the initialization in its own session bound to the new database's page, and
                // rolls back if commit was not reached.
                session2.begin();
                try {
                    db.initialize(session2, dbaPassword);
                    session2.commit();
                } finally {
                    if (session2.isOpen()) {
                        session2.rollback();
                    }
                }
                if (maxSize != 0) {
                    file.setMaxFileSize(session1, maxSize);
                }
            }
            return db;
        }
    }

    /**
     * With redo set, a missing database is ignored and no log record is written. The database is
     * closed and removed before the bootstrap commit, and it is put back in the map if the commit
     * fails. Its files are unregistered while the lock is held, then closed after the lock is
     * released.
     */
    public void dropDatabase(String databaseName, boolean redo) {
        this.checkWritable();
        ArrayList<SegmentFile> allFiles = new ArrayList<SegmentFile>();
        byte[] log = redo ? null : BootstrapLog.databaseDropRecord(databaseName);
        synchronized (this.getDatabaseMap()) {
            ServerDatabase db = this.findDatabase(databaseName);
            if (db == null) {
                if (redo) {
                    return;
                }
                throw new MinetraException(MinetraException.DATABASE_NOT_FOUND, databaseName);
            }
            db.close();
            // Outside redo, the cleaner is paused while its pending work is cleared, and the
            // checkpoint manager then runs its clean pass before the bootstrap changes.
            if (!redo) {
                IndexCleaner cleaner = this.getCleaner();
                cleaner.suspend();
                cleaner.clearPending();
                cleaner.resume();
                this.getCheckpointManager().clean(this);
            }
            this.removeDatabase(databaseName);
            MinetraException exc = this.commitConfigChange(log);
            if (exc != null) {
                this.putDatabase(databaseName, db);
                throw exc;
            }
            // Checkpoints the database before its files are unregistered and closed.
            db.checkpoint();

            for (Segment segment : db.getSegments()) {
                for (SegmentFile file : segment.getFiles()) {
                    allFiles.add(file);
                    this.removeDataFile(file);
                }
            }
        }

        for (SegmentFile file : allFiles) {
            this.closeDataFile(file);
        }

    }

    private File resolvePath(String path) {
        return FederationManager.resolvePath(this.bootstrapFilename, path);
    }

    /**
     * Picks the lowest free slot, or the slot just past the end when none is free. For example,
     * [f0, null, f2] gives id 1 and [f0, f1] gives id 2, which registerDataFile then grows into.
     * The id 1048575 is refused outright.
     */
    public SegmentFile createDataFile(boolean redo, Segment segment, String path, int numInSegment) {
        assert Thread.holdsLock(this.getDatabaseMap());
        int id;
        for (id = 0; id < this.dataFiles.length; ++id) {
            if (this.dataFiles[id] == null) {
                break;
            }
        }
        if (id == 1048575) {
            throw new MinetraException(MinetraException.MAX_NUMBER_OF_FILES_REACHED);
        }
        // A non-empty path names a directory; it is resolved against the bootstrap location and
        // created when missing.
        if (path != null && !path.equals("")) {
            File dir = this.resolvePath(path);
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, path);
            }
        }
        // The file name is built from database, segment and file number, e.g.
        // "db-default-0.MinetraDatabase.DB".
        String name = segment.getDatabase().getName() + '-' + segment.getId() + '-' + numInSegment + ".MinetraDatabase.DB";
        // The stored name stays relative when it was given relative, and only f is resolved for
        // disk access.
        String fullname = (path == null || path.equals("")) ? name : new File(path, name).getPath();
        File f = this.resolvePath(fullname);
        boolean createdFile;
        try {
            // A file that already exists is an error unless redo is set, in which case the
            // existing file is reused.
            createdFile = f.createNewFile();
            if (!(createdFile || redo)) {
                throw new IOException("File " + f.getCanonicalPath() + " already exists");
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        // If construction or registration fails, only a file created by this call is removed: it
        // is deleted directly when no SegmentFile exists yet, and otherwise unregistered and then
        // closed.
        boolean ok = false;
        SegmentFile file = null;
        try {
            file = new SegmentFile(segment, f, fullname, id, this.readOnly);
            this.registerDataFile(id, file);
            ok = true;
            return file;
        } finally {
            if (!ok && createdFile) {
                if (file == null) {
                    f.delete();
                } else {
                    this.removeDataFile(file);
                    this.closeDataFile(file);
                }
            }
        }
    }

    public void closeDataFile(SegmentFile file) {
        this.pageWriter.closeFile(file);
    }

    /**
     * Flushes the page manager's pages for this file id before the slot is cleared. After that,
     * the id can be handed out again by createDataFile.
     */
    public void removeDataFile(SegmentFile datafile) {
        assert Thread.holdsLock(this.getDatabaseMap());
        int id = datafile.getFileId();
        this.getPageManager().flushFile(id);
        this.dataFiles[id] = null;
    }

    /**
     * Returns a copy, so callers cannot change the live table.
     */
    public SegmentFile[] getDataFiles() {
        synchronized (this.getDatabaseMap()) {
            return this.dataFiles.clone();
        }
    }

    /**
     * Skips removing the shutdown hook when running on that hook's own thread, since removing a
     * hook that is already running throws. IOExceptions from the release and close steps are
     * swallowed.
     */
    private void shutdownInternal() {

        if (this.shutdownHook != null && Thread.currentThread() != this.shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
        }

        try {
            this.releaseLocks();
            this.pageWriter.closeAll();
            if (this.logManager != null) {
                this.logManager.closeFiles();
            }
        } catch (IOException e) {
            // ignore exception, we are shutting down anyway.
        }
    }

    /**
     * Returns base + 1, so plusOne(300) gives error code 301.
     */
    private static int plusOne(int base) {
        return ++base;
    }

    /**
     * An empty key and a key that fails the check both raise error 301; the check's message is
     * passed through.
     */
    private void checkLicenseKey() {
        String key = this.getLicenseKey();
        if (key.equals("")) {
            throw new MinetraException(plusOne(300), "Please set a licensekey");
        }
        String checkResult = LicenseKeyCheck.checkLicense(key);
        if (checkResult != null) {
            throw new MinetraException(plusOne(300), checkResult);
        }
    }

    /**
     * The configured superuser name is checked against the server password hash and may not name a
     * database; it gets connection info with page 0 and no database. Any other user needs a valid
     * license key and is looked up in the named database through a read-only session, which is
     * always rolled back. With prechecked set, the password comparison is skipped in both paths.
     */
    public void login(String userName, String password, String databaseName, DbSession authSession, boolean prechecked) {
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        if (userName.equals(DatabaseConfig.getString("com.minetra.core.superusername"))) {
            if (!prechecked && !PasswordCrypt.checkPassword(password, this.encryptedPassword)) {
                throw new MinetraException(MinetraException.AUTHENTICATION_ERROR);
            }
            if (databaseName != null) {
                throw new MinetraException(MinetraException.SUPERUSER_CANT_CONNECT_TO_DATABASE);
            }
            if (authSession != null) {
                authSession.setConnectionInfo(0, 0, null);
                authSession.setDatabase((ServerDatabase) null);
            }
        } else {
            this.checkLicenseKey();

            ServerDatabase db = this.getDatabase(databaseName);
            long databasePage = db.getDatabasePageId();
            DbSession session = this.createSession();
            session.setSessionName("login");
            session.setConnectionInfo(databasePage, 0, null);
            session.setReadOnlyMode(true);
            session.begin();
            try {
                StoredDatabase dbRef = session.getCurrentDatabase();
                AbstractUser user = dbRef.createUserList().getUserByName(userName);
                if (user == null) {
                    throw new MinetraException(MinetraException.AUTHENTICATION_ERROR);
                }
                if (!prechecked && !user.matchesPassword(password)) {
                    throw new MinetraException(MinetraException.AUTHENTICATION_ERROR);
                }
                // User id 0 gets a null group array. Any other user gets its group ids sorted in
                // ascending order, for example groups 9, 2, 5 become [2, 5, 9].
                if (authSession != null) {
                    int uid = user.getId();
                    int[] groupIds = null;
                    if (uid != 0) {
                        int ngroups = user.getNumberOfGroups();
                        groupIds = new int[ngroups];
                        int i = 0;
                        for (DatabaseGroup g : user.groups()) {
                            groupIds[i++] = g.getId();
                        }
                        Arrays.sort(groupIds);
                    }
                    authSession.setConnectionInfo(databasePage, uid, groupIds);
                    authSession.setDatabase(db);
                }
            } finally {
                session.rollback();
            }
        }
    }

    /**
     * Only authenticates; with a null auth session, login sets no connection info, so nothing is
     * created or bound here.
     */
    @Override
    public void createDatabase(String userName, String password, String databaseName) {
        this.login(userName, password, databaseName, null, false);
    }

    /**
     * Atomically gives the next id. getNextTransactionId only predicts that value and does not
     * reserve it.
     */
    public long nextTransactionId() {
        return this.transactionCounter.incrementAndGet();
    }


    public long getNextTransactionId() {
        return this.transactionCounter.get() + 1;
    }

    public long getOldestLsn() {
        return this.getTransactionManager().getOldestLSN();
    }

    public void flushLogUpTo(long lsn) {
        if (!this.isReplica()) {
            return;
        }
        this.getTransactionManager().waitForLSN(lsn);
    }

    public long getCurrentLsn() {
        return this.getLogManager().getCurrentLsn();
    }

    /**
     * Gives the smallest non-zero undo LSN reported by the attached masters. It gives
     * Long.MAX_VALUE when none is attached or all of them report 0.
     */
    public long getOldestUndoLsn() {
        long lsn = Long.MAX_VALUE;
        synchronized (this.replicators) {
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    long replicatorLSN = master.getOldestUndoLSN();
                    if (replicatorLSN != 0 && replicatorLSN < lsn) {
                        lsn = replicatorLSN;
                    }
                }
            }
        }
        return lsn;
    }



    /**
     * Checkpoints are refused while log files must be kept or while any backup is counted in
     * activeBackups.
     */
    public boolean canCheckpoint() {
        if (this.keepLogFiles  ) {
            return false;
        }
        synchronized (this) {
            return this.activeBackups == 0;
        }
    }

    /**
     * On a replica with a live client, the client's LSN is returned; otherwise the local log's LSN
     * is returned.
     */
    public long getLastLsn() {
        ReplicationClient slave;
        if (this.isReplica() && (slave = this.replicator) != null) {
            return slave.getCurrentLsn();
        }
        return this.getLogManager().getCurrentLsn();
    }

  

    @Override
    public String getLicenseKey() {
        synchronized (this.getDatabaseMap()) {
            return this.licenseKey;
        }
    }

    

    /**
     * With redo set, no log record is written. The old key is restored if the bootstrap commit
     * fails.
     */
    public void setLicenseKey(String key, boolean redo) {
        this.checkWritable();
        Assert.paramNotNull(key, "licenseKey");
        byte[] log = redo ? null : BootstrapLog.keyRecord(key);
        synchronized (this.getDatabaseMap()) {
            String oldkey = this.licenseKey;
            this.licenseKey = key;
            MinetraException exc = this.commitConfigChange(log);
            if (exc != null) {
                this.licenseKey = oldkey;
                throw exc;
            }
        }
    }

    /**
     * Follows the same commit and restore steps as setLicenseKey, for the server password hash.
     */
    public void setPasswordHash(String encrypted, boolean redo) {
        this.checkWritable();
        byte[] log = redo ? null : BootstrapLog.passwordRecord(encrypted);
        synchronized (this.getDatabaseMap()) {
            String oldpw = this.encryptedPassword;
            this.encryptedPassword = encrypted;
            MinetraException exc = this.commitConfigChange(log);
            if (exc != null) {
                this.encryptedPassword = oldpw;
                throw exc;
            }
        }
    }

    /**
     * Every named replicator must be registered, and the method blocks until each one has a master
     * attached. An interrupt during the wait does not stop it; the flag is set again afterwards.
     * On a writable federation, the background work is then suspended and session creation
     * disabled. Without wait, active sessions cause those steps to be reversed and
     * TRANSACTION_STILL_ACTIVE to be thrown.
     */
    @Override
    public void prepareShutdown(String[] replicatorIds, boolean wait) {
        if (replicatorIds != null && replicatorIds.length > 0) {
            for (int i = 0; i < replicatorIds.length; i++) {
                if (!this.hasReplicator(replicatorIds[i])) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator " + replicatorIds[i] + " has not been registered");
                }
            }
            boolean interrupted = false;
            synchronized (this.replicators) {
                for (int i = 0; i < replicatorIds.length; i++) {
                    while (this.replicators.get(replicatorIds[i]) == null) {
                        try {
                            this.replicators.wait();
                        } catch (InterruptedException ie) {
                            interrupted = true;
                        }
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        if (!this.isReadOnly()) {
            this.getCleaner().suspend();
            this.getCheckpointManager().suspend();
            this.getTransactionManager().setCreationDisabled(true);
            if (wait) {
                this.getTransactionManager().waitForNoSessions();
            } else if (this.getTransactionManager().hasActiveSessions()) {
                this.getTransactionManager().setCreationDisabled(false);
                this.getCheckpointManager().resume();
                this.getCleaner().resume();
                throw new MinetraException(MinetraException.TRANSACTION_STILL_ACTIVE);
            }
        }
    }

    /**
     * Waits for each named replicator to reach the final checkpoint LSN. One that has detached
     * since prepareShutdown fails with an IO_ERROR.
     */
    private void notifyReplicators(String[] replicatorIds, long lastCheckpointLSN) {
        for (int i = 0; i < replicatorIds.length; i++) {
            ReplicationMaster master = replicators.get(replicatorIds[i]);
            if (master == null) {
                throw new MinetraException(MinetraException.IO_ERROR,
                        new IOException("Replicator " + replicatorIds[i] + " disconnected"));
            }
            master.awaitLSN(lastCheckpointLSN);
        }
    }

    /**
     * Stops background threads before the transaction manager, then flushes the log and shuts down
     * the page manager. After that, a replica closes its log, while a master writes a last
     * checkpoint that the named replicators must reach. Master links are terminated last, and
     * locks and files are released in every case.
     */
    @Override
    public void completeShutdown(String[] replicatorIds) {
        if (!this.isReadOnly()) {
            this.cleaner.terminate();
            this.checkpointManager.terminate();
            if (this.replicator != null) {
                this.replicator.terminate();
            }
            this.transactionManager.terminate();
            this.logManager.flush();
            this.getPageManager().shutdown();
            if (this.isReplica()) {
                this.logManager.closeForReplica();
            } else {
                long lastCheckpointLSN = this.logManager.writeCheckpoint();
                if (replicatorIds != null) {
                    this.notifyReplicators(replicatorIds, lastCheckpointLSN);
                }
            }
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    master.terminate();
                }
            }
        }
        this.shutdownInternal();
    }

    /**
     * Best-effort teardown that the constructor also uses after a failed start, so each manager is
     * checked for null. Locks and files are released even when a step throws.
     */
    @Override
    public void closeDatabases() {
        try {
            for (ReplicationMaster master : this.replicators.values()) {
                if (master != null) {
                    master.close();
                }
            }
            if (this.cleaner != null) {
                this.cleaner.shutdown();
            }
            if (this.checkpointManager != null) {
                this.checkpointManager.shutdown();
            }
            if (this.replicator != null) {
                this.replicator.shutdown();
            }
            if (this.transactionManager != null) {
                this.transactionManager.terminate();
            }
            if (this.logManager != null) {
                this.logManager.close();
            }
        } finally {
            this.shutdownInternal();
        }
    }

    @Override
    public void printSessionInformation(PrintWriter pw) {
        this.checkOpen();
        this.getTransactionManager().printSessionInformation(pw);
    }

    @Override
    public String getServerInfo() {
        return this.version;
    }

    @Override
    public int getMaxOpenDataFiles() {
        return this.pageWriter.getMaxOpenDataFiles();
    }

    @Override
    public void setMaxOpenDataFiles(int numFiles) {
        // Passes the limit straight to the page writer.
        this.pageWriter.setMaxOpenDataFiles(numFiles);

    }

    /**
     * A non-null name handler is what switches Java authentication on. The configuration entry may
     * be null.
     */
    public void enableJavaAuthentication(String configurationEntry, MinetraNameHandlerIf nameHandler) {
        Assert.paramNotNull(nameHandler, "nameHandler");
        this.javaAuthConfig = configurationEntry;
        this.nameHandler = nameHandler;
    }

    public void disableJavaAuthentication() {
        this.javaAuthConfig = null;
        this.nameHandler = null;
    }

    public boolean usesJavaAuthentication() {
        return this.nameHandler != null;
    }

    public String getJavaAuthConfig() {
        return this.javaAuthConfig;
    }

    public MinetraNameHandlerIf getNameHandler() {
        return this.nameHandler;
    }

   

   

    /**
     * Modes 1 and 2 both count as replica, so the server stays a replica for the whole time it is
     * being turned into a master.
     */
    public boolean isReplica() {
        return this.replicatorMode != 0;
    }

    public void checkNotReplica() {
        if (this.isReplica()) {
            throw new MinetraException(MinetraException.FEDERATION_READONLY);
        }
    }

    public void resumeReplica() {
        if (this.replicator != null) {
            this.replicator.ensureStopped();
        }
    }

    public boolean hasReplicator(String name) {
        synchronized (this.replicators) {
            return this.replicators.containsKey(name);
        }
    }

    /**
     * Attaches the link only for an id that is already registered, and wakes threads that
     * prepareShutdown has waiting for it. Every known open log file is then queued to the new
     * master, whether or not the id was registered.
     */
    public void attachReplicator(String id, ReplicationMaster master) {
        this.checkOpen();
        synchronized (this.replicators) {
            if (this.replicators.containsKey(id)) {
                this.replicators.put(id, master);
                this.replicators.notifyAll();
            }
        }
        synchronized (this.replicatorOpenLogFiles) {
            for (Map.Entry<String, Integer> entry : this.replicatorOpenLogFiles.entrySet()) {
                master.queueFile(entry.getKey(), entry.getValue().intValue());
            }
        }
    }

    /**
     * Clears the link but keeps the registration. A non-zero undo LSN from the leaving master is
     * passed to the transaction manager.
     */
    public void detachReplicator(String id, ReplicationMaster master) {
        synchronized (this.replicators) {
            if (this.replicators.containsKey(id)) {
                this.replicators.put(id, null);
            }
        }
        long oldestUndoLSN = master.getOldestUndoLSN();
        if (oldestUndoLSN != 0) {
            this.getTransactionManager().onOldestLSNAdvanced(oldestUndoLSN);
        }
    }

    public ReplicationMaster getReplicator(String id) {
        synchronized (this.replicators) {
            return this.replicators.get(id);
        }
    }

    /**
     * Holds the configuration lock and then the replicators monitor, in that order. A duplicate id
     * is refused. The entry is not removed if the bootstrap commit fails.
     */
    public void registerReplicator(String id) {
        synchronized (this.getDatabaseMap()) {
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, id);
                }
                this.replicators.put(id, null);
            }
            MinetraException exc = this.commitConfigChange(null);
            if (exc != null) {
                throw exc;
            }
            this.updateOldestOpenLogFile();
        }
    }

    /**
     * The replicators monitor is released before the bootstrap commit. An unknown id is reported
     * only after the configuration lock is also released.
     */
    public void unregisterReplicator(String id) {
        synchronized (this.getDatabaseMap()) {
            boolean ok = false;
            synchronized (this.replicators) {
                if (this.replicators.containsKey(id)) {
                    this.replicators.remove(id);
                    ok = true;
                }
            }
            if (ok) {
                MinetraException exc = this.commitConfigChange(null);
                if (exc != null) {
                    throw exc;
                }
                this.updateOldestOpenLogFile();
                return;
            }
        }
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "Replicator " + id + " has not been registered");
    }

    public IterableIterator<String> getReplicators() {
        WrappedIterator result;
        synchronized (this.replicators) {
            result = WrappedIterator.of(
                    Collections.unmodifiableList(new ArrayList<String>(this.replicators.keySet())).iterator());
        }
        return result;
    }

    @Override
    public String[] getReplicatorIds() {
        if (this.isReplica()) {
            return this.replicator.getConnectionInfo();
        }
        return new String[] { null, null };
    }

    /**
     * Records the file number and recomputes the oldest one. The number is forwarded to every
     * attached master when the call comes from a master link or the server is not a replica;
     * otherwise it is sent to this replica's own client.
     */
    public void updateOpenLogFile(String replId, int openLogFile, boolean fromMaster) {
        this.replicatorOpenLogFiles.put(replId, openLogFile);
        this.updateOldestOpenLogFile();
        if (fromMaster || !this.isReplica()) {
            synchronized (this.replicators) {
                for (ReplicationMaster master : this.replicators.values()) {
                    if (master != null) {
                        master.queueFile(replId, openLogFile);
                    }
                }
            }
        } else {
            this.replicator.queueFileClose(replId, openLogFile);
        }
    }

    /**
     * Takes the minimum over registered ids only, and an id with no reported file counts as 0. For
     * example, a = 7 and b = 4 gives 4, while a third id with no report gives 0. With no
     * replicators the value is Integer.MAX_VALUE.
     */
    public void updateOldestOpenLogFile() {
        int oldest = Integer.MAX_VALUE;
        synchronized (this.replicators) {
            for (String id : this.replicators.keySet()) {
                Integer openObj = this.replicatorOpenLogFiles.get(id);
                int open = (openObj == null ? 0 : openObj.intValue());
                if (open < oldest) {
                    oldest = open;
                }
            }
        }
        this.getLogManager().setOldestOpenLogFile(oldest);
    }

    /**
     * On a master the LSN is treated as already reached, so the method returns true at once.
     */
    public boolean waitForLsn(long lsn, long timeout) {
        if (this.isReplica()) {
            return this.replicator.waitForLsn(lsn, timeout);
        }
        return true; // this is the master.
    }

    /**
     * Both arguments null turns a replica into a master. Both set points a replica in mode 1 at a
     * new master and stores that setting with the driver. Any other mix is rejected.
     */
    @Override
    public void reconfigureReplicator(String master, String replicatorId) {
        if (master == null && replicatorId == null) {
            this.turnReplicatorIntoMaster();
            return;
        }
        if (master != null && replicatorId != null) {
            if (this.replicatorMode != 1) {
                throw new MinetraException(MinetraException.INVALID_PARAMETER, "Cannot turn master into replica");
            }
            this.replicator.reconfigureReplicator(master, replicatorId);
            this.getDriver().setReplicatorConfig(master, replicatorId);
            return;
        }
        throw new MinetraException(MinetraException.INVALID_PARAMETER, "master and replicatorId must both or neither be null");
    }

    /**
     * Mode 2 is held while the client hands over, so a second call in the meantime is rejected.
     * Afterwards the server runs as a master: logging and the cleaner start as they would for a
     * master at startup.
     */
    private void turnReplicatorIntoMaster() {
        if (this.replicatorMode == 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Server is already a master");
        }
        if (this.replicatorMode == 2) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, "Server is already being turned into a master");
        }
        this.replicatorMode = 2;
        this.getDriver().setReplicatorConfig(null, null);
        this.replicator.turnReplicatorIntoMaster();
        this.updateOldestOpenLogFile();
        this.replicatorMode = 0;
        this.replicator = null;
        this.getLogManager().startLogging();
        this.getCleaner().start();
    }

    /**
     * Bit 1 flushes the cache, bit 2 is passed to the log manager as the checkpoint flag, and bit
     * 4 syncs data files with metadata and then flushes the log. For example, options 5 flushes
     * the cache and syncs, and passes false for checkpoints.
     */
    public void suspendDiskWrites(int options) {
        boolean flushCache = (options & 1) != 0;
        boolean checkpoint = (options & 2) != 0;
        boolean sync = (options & 4) != 0;
        this.getPageManager().suspendDiskWrites(flushCache);
        this.getLogManager().suspendCheckpoints(checkpoint);
        if (sync) {
            this.syncFiles(true);
            this.getLogManager().flush();
        }
    }

    public void resumeDiskWrites() {
        this.getPageManager().resumeDiskWrites();
        this.getLogManager().resumeDiskWrites();
    }

    /**
     * Each call gives a new statistics map built over this server.
     */
    @Override
    public Map<String, Number> createStatistics() {
        return new StatisticsMap(this);
    }
    
    @Override
    public boolean getStoreStackTraceInLock() {
        return getStackTraceSettings().getStoreStackTraceInLock();
    }

    @Override
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        getStackTraceSettings().setStoreStackTraceInLock(storeStackTraceInLock);      
    }

    // Constructor
    public DatabaseServer(Driver driver, String bootstrapFilename, PageCache pageCache, String masterHost, int masterPort, boolean masterSsl,
            SocketFactory masterSocketFactory, String replicatorId, MinetraFederationFactoryIf.PathMapper mapper) {
        // The bootstrap file is loaded first, because readOnly and every later step depend on it.
        // A writable federation builds its managers and starts the page flusher, then runs log
        // recovery and continues transaction ids from the highest id recovered. A replica hands
        // the recovered transactions to its replication client; a master applies them itself and
        // then starts logging and the cleaner. On any failure, closeDatabases releases whatever
        // was set up, and its own errors are dropped so the first one is thrown.
        super(driver, pageCache);
        boolean ok = false;
        try {
            this.bootstrapFilename = bootstrapFilename;
            this.readOnly = !this.checkFileAndLoad(); // Load the database infos

            boolean replicator = masterHost != null;
            if (this.readOnly) {
                if (replicator) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER,
                            "Cannot replicate to readonly federation");
                }
                this.transactionManager = null;
                this.logManager = null;
                this.checkpointManager = null;
                this.cleaner = null;
            } else {
                this.transactionManager = new TransactionManager(this);
                this.logManager = new LogManager(this, this.resolvePath(this.logPath), this.logId); // Open log stream

                this.checkpointManager = new SegmentCleaner(this);
                this.cleaner = new IndexCleaner(this);



                this.getPageManager().startFlusher(this);
                HashMap<Long, DbSession> recoveryTransactions = new HashMap<Long, DbSession>();
                long maxTransactionId = this.logManager.recover(recoveryTransactions, mapper);
                this.transactionManager.initialize();
                this.transactionCounter.set(maxTransactionId);

                if (replicator) {
                    this.replicatorMode = 1;
                    this.replicator = new ReplicationClient(this, masterHost, masterPort, masterSsl, masterSocketFactory, replicatorId,
                            mapper, recoveryTransactions);
                    this.updateOldestOpenLogFile();
                    this.replicator.start();
                } else {
                    this.updateOldestOpenLogFile();
                    this.logManager.applyRecovery(recoveryTransactions);
                    this.logManager.startLogging();
                    this.cleaner.start();
                }
                this.checkpointManager.start();
            }

            // The hook is registered only after a successful start; before that, shutdownInternal
            // sees a null hook and skips removing it.
            this.shutdownHook = new ShutdownThread(this);
            Runtime.getRuntime().addShutdownHook(this.shutdownHook);

            ok = true;
        } catch (IOException ioe) {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        } finally {
            if (!ok) {
                try {
                    this.closeDatabases();
                } catch (Throwable e) {
                    // ignore exception - but never suppress the real exception
                }
            }
        }
    }

}
