package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.ServerType;

import java.util.Arrays;
import java.util.Collection;

/**
 * A database of a server: its name, its segments and a reference count.
 *
 */
public final class ServerDatabase {

    /** the server. */
    private final DatabaseServer server;

    /** the database's name. */
    private String databaseName;

    /** The database's segments. */
    private Segment[] segments = new Segment[0];

    /**
     * Number of locks on this database,
     * also indicates whether database can be closed.
     */
    private int lockCount;

    /**
     * Creates an empty database object.
     */
    public ServerDatabase(final DatabaseServer srv, final String name) {
        // A new database has no segments and a lock count of 0, so it can be acquired or closed at
        // once.
        server = srv;
        databaseName = name;
    }

    /**
     * Adds a segment.
     * A new array is created, and replaces the set of segments
     * @param segment new segment
     */
    public void addSegment(final Segment segment) {
        // The array is replaced rather than changed in place, so lists handed out earlier keep
        // their old contents.
        final Segment[] ns = new Segment[segments.length + 1];
        System.arraycopy(segments, 0, ns, 0, segments.length);
        ns[segments.length] = segment;
        segments = ns;
    }

    /**
     * removes a segment.
     * @param segment to remove
     */
    public void removeSegment(final Segment segment) {
        // The segment must be present exactly once, otherwise the new array is the wrong size.
        final Segment[] ns = new Segment[segments.length - 1];
        int k = 0;
        // Matches by identity, not equals.
        for (int n = 0; n < segments.length; n++) {
            if (segments[n] != segment) {
                ns[k++] = segments[n];
            } else {
                // The first segment must never be removed, because firstSegment and getDatabasePageId
                // depend on it.
                assert (n != 0);
            }
        }
        segments = ns;
    }

    /**
     * Returns the server.
     * @return the server
     */
    public DatabaseServer getServer() {
        return server;
    }

    /**
     * Returns the database's name.
     *
     * @return the database's name
     */
    public String getName() {
        return databaseName;
    }

    public Collection<Segment> getSegments() {
        // The caller must hold the database map lock, because the returned list is a view of the
        // current array.
        assert (Thread.holdsLock(getServer().getDatabaseMap()));
        return Arrays.asList(segments);
    }

    public Segment firstSegment() {
        // This assumes at least one segment and throws on an empty database.
        return segments[0];
    }

    /**
     * Linear search by id; returns null when nothing matches. The id must not be null, because
     * equals is called on it.
     */
    public Segment getSegment(final String id) {
        for (int i = 0; i < segments.length; i++) {
            final Segment segment = segments[i];
            if (id.equals(segment.getId())) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Segments are written in array order, so the first segment stays first in the descriptor.
     */
    public void writeDescriptor(final ServerType serverDesc) {
        final DatabaseType databaseDesc = serverDesc.addNewDatabase();
        databaseDesc.setName(databaseName);
        for (final Segment segment : segments) {
            segment.writeTo(databaseDesc);
        }
    }

    /**
     * Renames the database.
     *
     * @param redo whether this is recovery
     */
    public void rename(final String newDatabaseName, final boolean redo) {
        // Checked before anything is logged or changed.
        server.checkWritable();
        // The log record is built before the lock; during recovery (redo) nothing is logged.
        final byte[] log = redo ? null : BootstrapLog.renameRecord(databaseName, newDatabaseName);
        // The existence check, the rename and any rollback run under the map lock, so no create or
        // rename can take the name in between.
        synchronized (server.getDatabaseMap()) {
            if (server.hasDatabase(newDatabaseName)) {
                // During recovery an existing target name means the rename already happened, so it
                // is skipped quietly.
                if (redo) return;
                throw new MinetraException(MinetraException.DATABASE_EXISTS, newDatabaseName);
            }
            final String oldDatabaseName = databaseName;
            server.renameDatabase(this, oldDatabaseName, newDatabaseName);
            databaseName = newDatabaseName;
            // If the configuration commit fails, the name and the server registration are restored
            // before rethrowing.
            final MinetraException exc = server.commitConfigChange(log);
            if (exc != null) {
                // The rollback reverses both steps in the opposite order.
                databaseName = oldDatabaseName;
                server.renameDatabase(this, newDatabaseName, oldDatabaseName);
                throw exc;
            }
        }
    }

    /**
     * Creates a segment with a single data file and adds it to this database.
     *
     * @param session the session.
     * @param id the logical userspecified id.
     * @param path a single filename.
     * @param maxSize the maximum size of the segment.
     * @param temporary whether the segment data is temporary.
     * @param redo whether this is recovery.
     * @return the segment added.
     */
    public Segment createSegment(final DbSession session,
                                 final String id,
                                 final String path,
                                 final long maxSize,
                                 final boolean temporary,
                                 final boolean redo) {
        // The lock is held through commit and rollback, so other map holders never see a
        // half-added segment.
        synchronized (server.getDatabaseMap()) {
            final Segment existing = getSegment(id);
            if (existing != null) {
                // During recovery an existing segment is returned, so replaying the record is
                // idempotent.
                if (redo) return existing;
                throw new MinetraException(MinetraException.SEGMENT_ID_EXISTS, id);
            }
            // Built after the duplicate check, so a duplicate id produces no log record.
            final byte[] log = redo ? null : BootstrapLog.databaseRecord(getName(), id, path, temporary);
            final Segment segment = Segment.create(this, id, temporary, 1);
            final SegmentFile file = server.createDataFile(redo, segment, path, 0);
            segment.addFile(file);
            final Segment[] oldsegments = segments;
            addSegment(segment);
            final MinetraException exc = server.commitConfigChange(log);
            if (exc != null) {
                // On a failed commit the old array and the data file registration are put back.
                segments = oldsegments;
                // On rollback the file is only unregistered; it is not closed here.
                server.removeDataFile(file);
                throw exc;
            }
            // Header and size setup are session work and run only outside recovery, after the
            // commit succeeds.
            if (!redo) {
                file.clearHeader(session);
                segment.logSuperPage(session);
                // A maxSize of 0 leaves the file's size limit unset.
                if (maxSize != 0) {
                    file.setMaxFileSize(session, maxSize);
                }
            }
            return segment;
        }
    }

    /**
     * Removes a segment.
     *
     * @param segment the segment to remove
     */
    public void dropSegment(final Segment segment, final boolean redo) {
        server.checkWritable();
        // As in rename, the log record is built before the map lock is taken.
        final byte[] log = redo ? null : BootstrapLog.segmentDropRecord(getName(), segment.getId());
        synchronized (server.getDatabaseMap()) {
            final Segment[] oldsegments = segments;
            // removeSegment only asserts its preconditions, so the segment must be present once
            // and not be first.
            removeSegment(segment);
            final MinetraException exc = server.commitConfigChange(log);
            if (exc != null) {
                segments = oldsegments;
                throw exc;
            }
            // Files are unregistered under the lock but closed after it, so slow file closes do
            // not block the map.
            for (final SegmentFile file : segment.getFiles()) {
                server.removeDataFile(file);
            }
        }
        // the files are no longer registered; close them outside the lock
        for (final SegmentFile file : segment.getFiles()) {
            server.closeDataFile(file);
        }
    }

    public long getDatabasePageId () {
        // Derived from the first segment's file header id; a header id of 10 gives 11.
        final long pageid = firstSegment().getFirstFile().getHeaderId() + 1;
        return pageid;
    }

    public void initialize(final DbSession session, final String adminPassword) {
        // All initial content is created in the first segment.
        final LocalSegment segment = new LocalSegment(firstSegment(), session);
        final StoredDatabase db = StoredDatabase.createWithUserStore(segment);
        // The administrator's user name comes from the configuration key; only the password is a
        // parameter.
        db.createUserList().addUser(DatabaseConfig.getString("com.minetra.core.administrator"), adminPassword);
        // The admin user is added before the root library, which then gets the name and id indexes
        // and a local catalog.
        final StoredLibrary root = StoredLibrary.create(segment, db, null, 0, 0);
        root.initialize();
        db.setRef(root);
        root.setName("root-library");
        root.getIndexList().addLibraryNameIndex("Library Name Index");
        root.getIndexList().addLibraryIdIndex("Library Id Index");
        root.addLocalCatalog();
    }

    /**
     * Increments the reference counter by 1.
     * Fails if the database has been closed.
     */
    public synchronized void acquire() {
        // A count of -1 marks a closed database that cannot be acquired again.
        if (lockCount == -1) {
            throw new MinetraException(MinetraException.DATABASE_NOT_FOUND, databaseName);
        }
        // No upper bound; every acquire must be paired with one release.
        lockCount++;
    }

    /**
     * This method decrement the reference counter by 1.
     */
    public synchronized void release() {
        // Releasing after close fails here, since the count is then -1.
        assert (lockCount > 0);
        lockCount--;
    }

    /**
     * Marks the database as closed, so that it can no longer be acquired.
     * Fails if there are still reference holders.
     */
    public synchronized void close() {
        // Close fails while any holder remains; on success the count becomes -1 for good.
        if (lockCount != 0) {
            throw new MinetraException(MinetraException.DATABASE_IN_USE, databaseName);
        }
        lockCount = -1;

    }

    /**
     * Runs under this object's monitor, so it cannot overlap acquire, release or close.
     */
    public synchronized void checkpoint() {
        for (final Segment segment : segments) {
            segment.defragment();
        }
    }
}
