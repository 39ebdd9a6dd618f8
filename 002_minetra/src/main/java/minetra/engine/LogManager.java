package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The transaction log of a server: a series of files minetra_N.log in the log directory, next to
 * minetra_id.log (the log id) and minetra_checkpoint.log (checkpoint LSN at 0, last backup LSN at
 * 8, restore flag at 16).
 * <p>
 * An LSN is the file number in its high 32 bits and the byte offset in the file in its low 32
 * bits; file numbers start at 1, so LSN 0 never names a record. Each file holds FILE_PAGES pages
 * of the server page size, and each page starts with 8 bytes holding the page's own LSN. A record
 * is its length (4 bytes), its bytes and a CRC32 of them (4 bytes); it may run over page and file
 * ends, but never starts with fewer than 4 bytes left in a page. Its LSN is the position of its
 * length. The log ends at the first record that is absent, cut off or damaged.
 */
public final class LogManager {

    /** Pages per log file. */
    private static final int FILE_PAGES = 4096;
    /** Size of the header at the start of every log page. */
    private static final int PAGE_HEADER = 8;
    /** Upper bound of a record length, to stop at damaged data. */
    private static final int MAX_RECORD = 1 << 24;
    /** How long readNextBlock waits for new durable data before it returns an empty block. */
    private static final long BLOCK_WAIT_MILLIS = 1000;

    private final DatabaseServer server;
    private final File dir;
    private final long logId;
    private final int pageSize;
    private final long fileSize;
    private final Checkpointer checkpointer;
    private final CheckpointInfo checkpointInfo = new CheckpointInfo();
    private final RandomAccessFile checkpointFile;
    private final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
    private final byte[] header = new byte[PAGE_HEADER];

    /** Position after the last record written or received. */
    private long end;
    /** Everything before this position has been forced to disk. */
    private long flushedLsn;
    private long lastBackupLsn;
    /** 1 while the log directory holds a restored backup that has not been recovered yet. */
    private long restoreFlag;
    /** Log files from this number on are still read by a replica. */
    private int oldestOpenLogFile = Integer.MAX_VALUE;
    private boolean checkpointerStarted;
    private boolean closed;

    public LogManager(DatabaseServer server, File dir, long logId) throws IOException {
        this.server = server;
        this.dir = dir;
        this.logId = logId;
        this.pageSize = server.getPageSize();
        // An offset in a file must fit in the low 32 bits of an LSN, so this product stays below
        // 2^32. For example, a page size of 8192 gives 33554432 bytes per file.
        this.fileSize = (long) pageSize * FILE_PAGES;
        this.checkpointer = new Checkpointer(server);

        File idFile = new File(dir, "minetra_id.log");
        if (idFile.isFile()) {
            RandomAccessFile raf = new RandomAccessFile(idFile, "r");
            try {
                long id = raf.readLong();
                if (id != logId) {
                    throw new MinetraException(MinetraException.INVALID_PARAMETER, "Log directory " + dir + " belongs to another federation");
                }
            } finally {
                raf.close();
            }
        }
        checkpointFile = new RandomAccessFile(new File(dir, "minetra_checkpoint.log"), "rw");
        // A shorter file leaves all three values at 0. Checkpoint LSN 0 names no record, so
        // recovery then starts at end.
        if (checkpointFile.length() >= 24) {
            checkpointFile.seek(0);
            long checkpointLsn = checkpointFile.readLong();
            lastBackupLsn = checkpointFile.readLong();
            restoreFlag = checkpointFile.readLong();
            // The system redo LSN is read from the checkpoint record itself by recover.
            checkpointInfo.set(checkpointLsn, 0);
        }
        int first = firstFileNumber();
        // Until recover runs, end is the start of the oldest log file present, or of file 1 in an
        // empty directory. Recover then moves it past the last whole record. For example, oldest
        // file 3 gives end 0x300000000.
        end = (long) (first == 0 ? 1 : first) << 32;
        flushedLsn = end;
    }

    /**
     * Creates the log directory of a new federation with its id and checkpoint files.
     */
    public static void createLog(File dir, int pageSize, long logId) {
        try {
            dir.mkdirs();
            File idFile = new File(dir, "minetra_id.log");
            if (!idFile.createNewFile()) {
                throw new IOException("Log file " + idFile.getAbsolutePath() + " already exists");
            }
            RandomAccessFile raf = new RandomAccessFile(idFile, "rw");
            try {
                raf.writeLong(logId);
                raf.getFD().sync();
            } finally {
                raf.close();
            }
            raf = new RandomAccessFile(new File(dir, "minetra_checkpoint.log"), "rw");
            try {
                raf.setLength(0);
                raf.write(new byte[24]);
                raf.getFD().sync();
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public static int fileNumberOf(long lsn) {
        return (int) (lsn >>> 32);
    }

    public static long fileOffsetOf(long lsn) {
        return lsn & 0xFFFFFFFFL;
    }

    public static String fileNameOf(int fileno) {
        return "minetra_" + fileno + ".log";
    }

    private static long firstLsnOf(int fileno) {
        return ((long) fileno << 32) + PAGE_HEADER;
    }

    // ---------------------------------------------------------------- positions

    private int pageOffset(long pos) {
        // The mask gives the offset in the page only when pageSize is a power of two.
        return (int) (pos & (pageSize - 1));
    }

    /** The position where data at pos really goes: past a page header, or into the next file. */
    private long dataPosition(long pos) {
        // Offset fileSize is past the last page. For example, with 4096-byte pages, offset
        // 16777216 in file 1 becomes offset 8 in file 2.
        if (fileOffsetOf(pos) >= fileSize) {
            pos = firstLsnOf(fileNumberOf(pos) + 1);
        }
        if (pageOffset(pos) == 0) {
            pos += PAGE_HEADER;
        }
        return pos;
    }

    /** The position where a record at pos starts: a page with fewer than 4 bytes left is skipped. */
    private long recordPosition(long pos) {
        pos = dataPosition(pos);
        // This keeps the 4-byte length of a record from being split by a page header. Writing and
        // reading apply the same rule, so both sides agree on the LSN. For example, with 4096-byte
        // pages, offset 4094 moves to 4104.
        if (pageSize - pageOffset(pos) < 4) {
            pos = dataPosition(pos + pageSize - pageOffset(pos));
        }
        return pos;
    }

    // ---------------------------------------------------------------- files

    private int firstFileNumber() {
        String[] names = dir.list();
        int first = 0;
        if (names != null) {
            for (String name : names) {
                int n = parseFileNumber(name);
                // Names that do not parse give 0 and are ignored, so the id and checkpoint files
                // never count as log files.
                if (n > 0 && (first == 0 || n < first)) {
                    first = n;
                }
            }
        }
        return first;
    }

    private static int parseFileNumber(String name) {
        if (!name.startsWith("minetra_") || !name.endsWith(".log")) {
            return 0;
        }
        try {
            return Integer.parseInt(name.substring(8, name.length() - 4));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The open file of the given number; it is created only when create is set. */
    private RandomAccessFile file(int fileno, boolean create) throws IOException {
        RandomAccessFile raf = files.get(fileno);
        if (raf == null) {
            File f = new File(dir, fileNameOf(fileno));
            // Readers pass create false, so a missing file ends the log instead of creating an
            // empty one.
            if (!create && !f.isFile()) {
                return null;
            }
            raf = new RandomAccessFile(f, "rw");
            files.put(fileno, raf);
        }
        return raf;
    }

    /**
     * Opens a log file for reading, for a backup. The caller closes it.
     */
    public RandomAccessFile openLogFile(int fileno) throws IOException {
        synchronized (this) {
            // The file after the last one may not have been started yet.
            file(fileno, true);
        }
        flush();
        // This is a separate handle. Closing it leaves the handle kept in files open.
        return new RandomAccessFile(new File(dir, fileNameOf(fileno)), "r");
    }

    /** Writes len bytes at the LSN position pos, adding page headers; returns the position after them. */
    private long writeBytes(long pos, byte[] data, int off, int len) throws IOException {
        while (len > 0) {
            if (fileOffsetOf(pos) >= fileSize) {
                // nextFile returns offset 0 of the next file, and the header step below then moves
                // past the page header.
                pos = nextFile(pos);
            }
            if (pageOffset(pos) == 0) {
                pos += PAGE_HEADER;
            }
            RandomAccessFile raf = file(fileNumberOf(pos), true);
            // Data reaches offset PAGE_HEADER only as the first bytes of a page, so each page
            // header is written once, holding the LSN of the page start.
            if (pageOffset(pos) == PAGE_HEADER) {
                // The first bytes of a page come with its header.
                Page.writeLong(header, 0, pos - PAGE_HEADER);
                raf.seek(fileOffsetOf(pos) - PAGE_HEADER);
                raf.write(header, 0, PAGE_HEADER);
            }
            int n = Math.min(len, pageSize - pageOffset(pos));
            raf.seek(fileOffsetOf(pos));
            raf.write(data, off, n);
            pos += n;
            off += n;
            len -= n;
        }
        return pos;
    }

    /**
     * Moves on from a full file: the full file is forced and closed, a checkpoint is asked for so
     * old files can go, and the next file starts.
     */
    private long nextFile(long pos) throws IOException {
        int fileno = fileNumberOf(pos);
        RandomAccessFile raf = files.remove(fileno);
        if (raf != null) {
            // The file leaves files here, and force only covers files still in that map, so this
            // is the last chance to make it durable.
            raf.getChannel().force(false);
            raf.close();
        }
        checkpointer.requestCheckpoint();
        return (long) (fileno + 1) << 32;
    }

    /**
     * Reads len bytes at the LSN position pos, skipping page headers, but no further than limit.
     * Returns the position after them, or -1 when the data is not there or a page header is wrong.
     */
    private long readBytes(long pos, byte[] data, int off, int len, long limit) throws IOException {
        while (len > 0) {
            if (fileOffsetOf(pos) >= fileSize) {
                // Offset 0 is a page start, so the header check below runs for the new file as
                // well.
                pos = (long) (fileNumberOf(pos) + 1) << 32;
            }
            RandomAccessFile raf = file(fileNumberOf(pos), false);
            if (raf == null) {
                return -1;
            }
            if (pageOffset(pos) == 0) {
                // A header that does not hold its own page's LSN means the page was never written
                // or is damaged, and the read stops there. The limit keeps bytes past end from
                // being read as log.
                if (pos + PAGE_HEADER > limit || !readFully(raf, fileOffsetOf(pos), header, 0, PAGE_HEADER)
                        || Page.readLong(header, 0) != pos) {
                    return -1;
                }
                pos += PAGE_HEADER;
            }
            int n = Math.min(len, pageSize - pageOffset(pos));
            if (pos + n > limit || !readFully(raf, fileOffsetOf(pos), data, off, n)) {
                return -1;
            }
            pos += n;
            off += n;
            len -= n;
        }
        return pos;
    }

    private static boolean readFully(RandomAccessFile raf, long offset, byte[] data, int off, int len) throws IOException {
        // A short file gives false rather than an EOFException, so a cut-off log reads as its end.
        if (offset + len > raf.length()) {
            return false;
        }
        raf.seek(offset);
        raf.readFully(data, off, len);
        return true;
    }

    /** The record at lsn with its position after it in next[0], or null when there is none. */
    private byte[] readFrame(long lsn, long limit, long[] next) throws IOException {
        lsn = recordPosition(lsn);
        byte[] word = new byte[4];
        long pos = readBytes(lsn, word, 0, 4, limit);
        if (pos < 0) {
            return null;
        }
        int length = Page.readInt(word, 0);
        // A length of 0, a negative length or an oversized length ends the log, as damaged data
        // does.
        if (length <= 0 || length > MAX_RECORD) {
            return null;
        }
        byte[] record = new byte[length];
        pos = readBytes(pos, record, 0, length, limit);
        if (pos < 0) {
            return null;
        }
        pos = readBytes(pos, word, 0, 4, limit);
        if (pos < 0) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(record, 0, length);
        if (Page.readInt(word, 0) != (int) crc.getValue()) {
            return null;
        }
        // The next record position already skips a page with fewer than 4 bytes left.
        next[0] = recordPosition(pos);
        return record;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Appends a record to the log and returns its LSN. The record is durable only after a flush.
     */
    public synchronized long appendRecord(byte[] record, int length) {
        checkOpen();
        try {
            // If an IOException stops the write partway, end stays where it was, and the next
            // append writes over the partial record.
            long lsn = recordPosition(end);
            byte[] word = new byte[4];
            Page.writeInt(word, 0, length);
            long pos = writeBytes(lsn, word, 0, 4);
            pos = writeBytes(pos, record, 0, length);
            CRC32 crc = new CRC32();
            crc.update(record, 0, length);
            Page.writeInt(word, 0, (int) crc.getValue());
            end = writeBytes(pos, word, 0, 4);
            return lsn;
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Forces the log to disk up to and including the record at lsn.
     */
    public synchronized void flushTo(long lsn) {
        // Every force sets flushedLsn to end. A record written by appendRecord ends at or before
        // end, so one that starts before flushedLsn was forced in full.
        if (lsn < flushedLsn) {
            return;
        }
        force();
    }

    /**
     * Forces everything written so far to disk.
     */
    public synchronized void flush() {
        force();
    }

    private void force() {
        if (closed) {
            return;
        }
        try {
            for (RandomAccessFile raf : files.values()) {
                // Files closed by nextFile were forced when they were closed.
                raf.getChannel().force(true);
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        // flushedLsn only moves forward. The notify wakes readNextBlock waiting for durable data.
        if (end > flushedLsn) {
            flushedLsn = end;
            notifyAll();
        }
    }

    /**
     * The LSN the next record gets; it is past every record written so far.
     */
    public synchronized long getCurrentLsn() {
        return end;
    }

    /**
     * Reads back the record at lsn.
     */
    public synchronized byte[] readRecord(long lsn) {
        try {
            byte[] record = readFrame(lsn, end, new long[1]);
            if (record == null) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "No log record at lsn " + Long.toHexString(lsn));
            }
            return record;
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new MinetraException(MinetraException.SERVER_TERMINATED, "Log is closed");
        }
    }

    // ---------------------------------------------------------------- recovery

    /**
     * Replays the log from the last checkpoint to its end. Transactions that are still open at the
     * end are left in transactions, each with its own redo session. Returns the highest
     * transaction id found.
     * <p>
     * Bootstrap records (type 17) are not replayed here: the bootstrap file is made current right
     * after its record is flushed. After a restore the log is replayed only up to the end of the
     * backup.
     */
    public long recover(HashMap<Long, DbSession> transactions, MinetraFederationFactoryIf.PathMapper mapper) {
        long maxTransactionId = 0;
        try {
            // After a restore, records past the end of the backup are not replayed.
            long limit = restoreFlag == 1 ? lastBackupLsn : Long.MAX_VALUE;
            long checkpointLsn = checkpointInfo.getCheckpointLsn();
            long pos;
            long[] next = new long[1];
            synchronized (this) {
                pos = end;
                if (checkpointLsn != 0) {
                    byte[] cp = readFrame(checkpointLsn, limit, next);
                    // The checkpoint record holds its type, the system redo LSN at offset 1, and
                    // from offset 9 one 24-byte entry per open transaction: its id and two LSN
                    // values for its session.
                    if (cp == null || LogRecord.typeOf(cp) != 1) {
                        throw new MinetraException(MinetraException.INTERNAL_ERROR, "No checkpoint record at lsn " + Long.toHexString(checkpointLsn));
                    }
                    long systemRedoLsn = Page.readLong(cp, 1);
                    checkpointInfo.set(checkpointLsn, systemRedoLsn);
                    for (int i = 9; i + 24 <= cp.length; i += 24) {
                        long id = Page.readLong(cp, i);
                        DbSession session = new DbSession(server, id, Page.readLong(cp, i + 8), Page.readLong(cp, i + 16));
                        transactions.put(id, session);
                        maxTransactionId = Math.max(maxTransactionId, id);
                    }
                    // Replay starts at the older of the redo LSN and the checkpoint itself.
                    pos = Math.min(systemRedoLsn, checkpointLsn);
                }
                pos = recordPosition(pos);
            }
            while (true) {
                byte[] record;
                long lsn = pos;
                synchronized (this) {
                    // The lock is held only while one record is read; the record is replayed with
                    // the lock released.
                    record = readFrame(lsn, limit, next);
                }
                if (record == null) {
                    break;
                }
                pos = next[0];
                synchronized (this) {
                    // Redo may read back the records replayed so far.
                    end = pos;
                }
                switch (LogRecord.typeOf(record)) {
                    case 1:
                        checkpointInfo.set(lsn, Page.readLong(record, 1));
                        break;
                    case 17:
                        break;
                    default:
                        long id = LogRecord.getTransactionId(record);
                        maxTransactionId = Math.max(maxTransactionId, id);
                        DbSession session = transactions.get(id);
                        if (session == null) {
                            // A transaction first seen after the checkpoint starts its session at
                            // this record.
                            session = new DbSession(server, id, lsn, lsn);
                            transactions.put(id, session);
                        }
                        // A true result ends the transaction, so it is not rolled back later.
                        if (session.redoRecord(lsn, record)) {
                            transactions.remove(id);
                        }
                        break;
                }
            }
            synchronized (this) {
                // Whatever follows the last whole record is cut off, so it can never be read as a
                // record once new ones are written after it.
                end = pos;
                RandomAccessFile raf = file(fileNumberOf(end), true);
                // This also drops a record cut off in the file of end.
                raf.setLength(fileOffsetOf(end));
                int last = fileNumberOf(end);
                String[] names = dir.list();
                for (int i = 0; names != null && i < names.length; i++) {
                    // Files past the file of end can only hold records after a broken one, so they
                    // are removed.
                    if (parseFileNumber(names[i]) > last) {
                        closeFile(parseFileNumber(names[i]));
                        new File(dir, names[i]).delete();
                    }
                }
                force();
                // The flag is cleared only after the cut log is forced. A failure before this
                // point repeats recovery with the same backup limit.
                if (restoreFlag == 1) {
                    restoreFlag = 0;
                    writeCheckpointFile();
                }
            }
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
        return maxTransactionId;
    }

    /**
     * Rolls back the transactions that recovery left open.
     */
    public void applyRecovery(HashMap<Long, DbSession> transactions) {
        // The sessions were joined by this thread when recovery made them; the rollback threads
        // join them again.
        for (DbSession session : transactions.values()) {
            session.leave();
        }
        RollbackRunner.rollbackAll(server, new ArrayList<DbSession>(transactions.values()));
        transactions.clear();
    }

    /**
     * Starts the background checkpoints; called once recovery is done.
     */
    public void startLogging() {
        synchronized (this) {
            // The flag is set under the lock, so a second call never starts the checkpointer
            // twice.
            if (checkpointerStarted) {
                return;
            }
            checkpointerStarted = true;
        }
        checkpointer.start();
    }

    // ---------------------------------------------------------------- checkpoints

    /**
     * Writes a checkpoint record and makes it the start of the next recovery; log files that no
     * longer hold needed records are deleted. A replica writes no records of its own: it keeps the
     * last checkpoint it received from its master.
     *
     * @return the LSN of the checkpoint
     */
    public long writeCheckpoint() {
        if (server.isReplica()) {
            synchronized (this) {
                writeCheckpointFile();
                return checkpointInfo.getCheckpointLsn();
            }
        }
        // The page manager's oldest redo LSN, capped at the current end, is where the next
        // recovery starts redo.
        long systemRedoLsn = Math.min(server.getPageManager().getOldestRedoLsn(), getCurrentLsn());
        long checkpointLsn = server.getTransactionManager().writeCheckpoint(systemRedoLsn);
        // The checkpoint file is written only after this flush, so it never names a record that is
        // not on disk.
        flushTo(checkpointLsn);
        synchronized (this) {
            checkpointInfo.set(checkpointLsn, systemRedoLsn);
            writeCheckpointFile();
        }
        if (server.canCheckpoint()) {
            // Files are kept for as long as server.getOldestLsn still reaches into them.
            deleteFilesBefore(Math.min(systemRedoLsn, server.getOldestLsn()));
        }
        return checkpointLsn;
    }

    /**
     * Takes over a checkpoint replayed from the master's log.
     */
    public synchronized void recordCheckpoint(long checkpointLsn, long systemRedoLsn) {
        checkpointInfo.set(checkpointLsn, systemRedoLsn);
        writeCheckpointFile();
    }

    public CheckpointInfo getCheckpointInfo() {
        return checkpointInfo.copy();
    }

    private void writeCheckpointFile() {
        if (closed) {
            return;
        }
        try {
            checkpointFile.seek(0);
            checkpointFile.writeLong(checkpointInfo.getCheckpointLsn());
            checkpointFile.writeLong(lastBackupLsn);
            checkpointFile.writeLong(restoreFlag);
            checkpointFile.getFD().sync();
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Deletes the log files that end before lsn and that no replica still reads.
     */
    private synchronized void deleteFilesBefore(long lsn) {
        // Files numbered below the limit go. The file holding lsn and the file of end are kept.
        // For example, lsn in file 5 with oldestOpenLogFile 4 deletes files 1 to 3. The default
        // Integer.MAX_VALUE means no replica holds files back.
        int limit = Math.min(fileNumberOf(lsn), oldestOpenLogFile);
        limit = Math.min(limit, fileNumberOf(end));
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            int n = parseFileNumber(names[i]);
            if (n > 0 && n < limit) {
                closeFile(n);
                new File(dir, names[i]).delete();
            }
        }
    }

    private void closeFile(int fileno) {
        // Removing the handle keeps force and file from using a deleted file. A later file call
        // opens the name anew.
        RandomAccessFile raf = files.remove(fileno);
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                // the file is deleted or dropped next
            }
        }
    }

    public synchronized void setOldestOpenLogFile(int fileno) {
        oldestOpenLogFile = fileno;
    }

    /**
     * Stops checkpoints until resumeDiskWrites; with checkpoint set one is taken first.
     */
    public void suspendCheckpoints(boolean checkpoint) {
        checkpointer.suspendDiskWrites(checkpoint);
    }

    public void resumeDiskWrites() {
        checkpointer.resumeDiskWrites();
    }

    // ---------------------------------------------------------------- backup

    public synchronized long getLastBackupLsn() {
        return lastBackupLsn;
    }

    /**
     * A backup up to lsn succeeded: the next incremental backup starts there.
     */
    public synchronized void backupCompleted(long lsn) {
        lastBackupLsn = lsn;
        writeCheckpointFile();
    }

    /**
     * Log files kept while the backup ran are removed by the next checkpoint.
     */
    public void endBackup() {
        checkpointer.requestCheckpoint();
    }

    /**
     * Deletes the log files before lsn after a backup saved them.
     */
    public void truncate(long lsn) {
        deleteFilesBefore(lsn);
    }

    // ---------------------------------------------------------------- replication

    /**
     * The LSN a replica that has the log up to lsn continues at, or 0 when this log cannot serve it.
     */
    public synchronized long resolveStartLSN(long lsn) {
        if (lsn == 0) {
            return 0;
        }
        lsn = recordPosition(lsn);
        // end may sit where a record cannot start, so both positions are compared after the same
        // adjustment.
        if (lsn > recordPosition(end)) {
            return 0;
        }
        try {
            // The file holding lsn may already have been deleted by a checkpoint or truncate.
            if (file(fileNumberOf(lsn), false) == null) {
                return 0;
            }
        } catch (IOException e) {
            return 0;
        }
        return lsn;
    }

    /**
     * Copies the durable log bytes from lsn to at most the end of lsn's page into buffer: length
     * (2 bytes), lsn (8), page LSN (8) and the bytes. Waits a while for new data; with none the
     * length is 0. Returns the LSN to continue at.
     */
    public synchronized long readNextBlock(long lsn, byte[] buffer) throws IOException {
        lsn = dataPosition(lsn);
        long deadline = System.currentTimeMillis() + BLOCK_WAIT_MILLIS;
        // Only data that has been forced is sent. After BLOCK_WAIT_MILLIS, or on interrupt, the
        // block goes out empty with lsn unchanged.
        while (flushedLsn <= lsn && !closed) {
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                break;
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
        int length = 0;
        // dataPosition leaves lsn at least PAGE_HEADER into its page, so length is at most
        // pageSize minus 8. The buffer needs 18 plus that many bytes; for example, 4106 bytes for
        // 4096-byte pages.
        long pageLsn = lsn - pageOffset(lsn);
        long nextLsn = lsn;
        if (flushedLsn > lsn && !closed) {
            RandomAccessFile raf = file(fileNumberOf(lsn), false);
            if (raf == null) {
                throw new IOException("Log file " + fileNameOf(fileNumberOf(lsn)) + " is gone");
            }
            long available = Math.max(0, raf.length() - fileOffsetOf(lsn));
            // flushedLsn may lie in a later file, so the length is also held to this page and to
            // the bytes the file holds.
            length = (int) Math.min(Math.min(flushedLsn - lsn, pageSize - pageOffset(lsn)), available);
            readFully(raf, fileOffsetOf(lsn), buffer, 18, length);
            // With nothing more in this page the log goes on in the next file.
            nextLsn = length == 0 ? pageLsn + pageSize : lsn + length;
        }
        Page.writeShort(buffer, 0, length);
        Page.writeLong(buffer, 2, lsn);
        Page.writeLong(buffer, 10, pageLsn);
        return nextLsn;
    }

    /**
     * Stores a block of the master's log at its own LSN. Returns true when the block filled its
     * log file, which is then closed.
     */
    public synchronized boolean appendReplicated(long pageLsn, long lsn, int length, byte[] data) {
        checkOpen();
        try {
            RandomAccessFile raf = file(fileNumberOf(pageLsn), true);
            Page.writeLong(header, 0, pageLsn);
            // The header is written with every block. Repeating it for blocks of the same page
            // writes the same bytes.
            raf.seek(fileOffsetOf(pageLsn));
            raf.write(header, 0, PAGE_HEADER);
            raf.seek(fileOffsetOf(lsn));
            raf.write(data, 0, length);
            // end only moves forward, so a block resent for an earlier position does not move it
            // back.
            if (lsn + length > end) {
                end = lsn + length;
            }
            // The notify wakes a ReplicatedLogReader waiting for the rest of a record.
            notifyAll();
            if (fileOffsetOf(lsn + length) >= fileSize) {
                // Forced before it leaves files, since force covers only open files.
                raf.getChannel().force(false);
                closeFile(fileNumberOf(pageLsn));
                return true;
            }
            return false;
        } catch (IOException e) {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    /**
     * Reads the records of the log as a replica receives them. readRecord blocks until the next
     * record is complete; after pause it returns null at the end of what was received, after
     * terminate at once.
     */
    public final class ReplicatedLogReader {
        private long nextLsn;
        private long recordLsn;
        private boolean paused;
        private boolean terminated;

        public ReplicatedLogReader(long startAt) {
            synchronized (LogManager.this) {
                // Positions are adjusted as on the master, so records are found at the LSNs the
                // master gave them.
                nextLsn = recordPosition(startAt);
            }
        }

        public byte[] readRecord() {
            synchronized (LogManager.this) {
                long[] next = new long[1];
                while (!terminated) {
                    byte[] record;
                    try {
                        // end limits the read, so a record still arriving reads as absent, and the
                        // reader waits.
                        record = readFrame(nextLsn, end, next);
                    } catch (IOException e) {
                        throw new MinetraException(MinetraException.IO_ERROR, e);
                    }
                    if (record != null) {
                        // recordLsn is the LSN of the record just returned, and nextLsn is where
                        // the one after it starts.
                        recordLsn = nextLsn;
                        nextLsn = next[0];
                        return record;
                    }
                    if (paused || closed) {
                        return null;
                    }
                    try {
                        // appendReplicated, pause, terminate and both close methods notify this
                        // monitor.
                        LogManager.this.wait();
                    } catch (InterruptedException e) {
                        throw new MinetraException(MinetraException.SERVER_TERMINATED, "Log reader interrupted");
                    }
                }
                return null;
            }
        }

        public long getRecordLsn() {
            synchronized (LogManager.this) {
                return recordLsn;
            }
        }

        public long getNextLsn() {
            synchronized (LogManager.this) {
                return nextLsn;
            }
        }

        /** Lets a waiting readRecord look at what was received. */
        public void start() {
            synchronized (LogManager.this) {
                LogManager.this.notifyAll();
            }
        }

        public void pause() {
            synchronized (LogManager.this) {
                paused = true;
                LogManager.this.notifyAll();
            }
        }

        public void terminate() {
            synchronized (LogManager.this) {
                terminated = true;
                LogManager.this.notifyAll();
            }
        }
    }

    // ---------------------------------------------------------------- closing

    /**
     * Shutdown of a replica: the log is forced and the last received checkpoint kept.
     */
    public void closeForReplica() {
        flush();
        // On a replica this only rewrites the checkpoint file with the last checkpoint received.
        writeCheckpoint();
    }

    /**
     * Stops the checkpoints and closes the log files.
     */
    public void closeFiles() throws IOException {
        checkpointer.terminate();
        synchronized (this) {
            if (closed) {
                return;
            }
            // Forced before closed is set, because force does nothing once the log is closed.
            force();
            closed = true;
            IOException failure = null;
            // Every file is closed even when one fails; the last failure is thrown after the
            // waiters are woken.
            for (Iterator<RandomAccessFile> it = files.values().iterator(); it.hasNext(); ) {
                try {
                    it.next().close();
                } catch (IOException e) {
                    failure = e;
                }
                it.remove();
            }
            checkpointFile.close();
            notifyAll();
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Closes the log at once, as when the server is terminated.
     */
    public void close() {
        checkpointer.stop();
        synchronized (this) {
            closed = true;
            // Files are closed without a force, so data not yet flushed may not be on disk.
            for (RandomAccessFile raf : files.values()) {
                try {
                    raf.close();
                } catch (IOException e) {
                    // terminating anyway
                }
            }
            files.clear();
            try {
                checkpointFile.close();
            } catch (IOException e) {
                // terminating anyway
            }
            notifyAll();
        }
    }
}
