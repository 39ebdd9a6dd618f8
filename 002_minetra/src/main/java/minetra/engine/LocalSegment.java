/*
 * Binds a stored segment to one session, and every file it hands out is wrapped in a SessionFile
 * for that session. Creating files and deleting the segment first run the session's checkNoUser
 * and the kernel's checkNotReplica. createFile also checks that the session is open.
 */
package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.util.Collection;
import java.util.Iterator;

public final class LocalSegment extends AbstractSegment {

    private final Segment segmentImpl;
    private final DbSession session;

    public LocalSegment(Segment segment, DbSession session) {
        this.segmentImpl = segment;
        this.session = session;
    }

    @Override
    public BaseSession getSession() {
        return session;
    }

    private DatabaseServer getNamebase() {
        return session.getKernel();
    }

    @Override
    public StoredDatabase database() {
        // Finds the owning database through the session, using the database page id of the
        // segment.
        return session.getDatabaseById(segmentImpl.getDatabase().getDatabasePageId());
    }

    @Override
    public Segment getSegmentStore(){
        return segmentImpl;
    }

    @Override
    public void write(DataOutput output) {
        // A local segment cannot be written out; this always throws INTERNAL_ERROR.
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot write local segment");
    }

    @Override
    public boolean isVolatile() {
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the segment; equal objects share the same segment, so this agrees with
        // equals.
        return segmentImpl.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocalSegment) {
            LocalSegment seg = (LocalSegment) o;
            // Two wrappers are equal only when both the segment and the session are the same
            // instances.
            return (seg.segmentImpl == segmentImpl)
                    && (seg.session == session);
        } else {
            return false;
        }
    }

    public String getId() {
        return segmentImpl.getId();
    }

    @Override
    public AbstractDataFile createFile(String path, long maxSize) {
        session.checkNoUser();
        getNamebase().checkNotReplica();
        session.checkOpen();
        SegmentFile datafile = segmentImpl.createFile(session, path, maxSize);
        return new SessionFile(datafile, session);
    }

    @Override
    public AbstractDataFile defaultFile() {
        return new SessionFile(segmentImpl.getFirstFile(), session);
    }

    @Override
    public IterableIterator<SessionFile> getFiles() {
        // Each file is wrapped as it is reached rather than all at once, through a read-only
        // iterator.
        Collection<SegmentFile> datafiles = segmentImpl.getFiles();
        final Iterator<SegmentFile> iterator = datafiles.iterator();
        return new ReadOnlyIterator<SessionFile>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }
            public SessionFile next() {
                return new SessionFile(iterator.next(), session);
            }
        };
    }

    public long getFreeSpace() {
        return segmentImpl.getFreeSpace();
    }

    public void delete() {
        session.checkNoUser();
        getNamebase().checkNotReplica();
        // The segment with id default cannot be deleted and fails with INVALID_USE.
        if (segmentImpl.getId().equals("default")) {
            throw new MinetraException(MinetraException.INVALID_USE);
        }
        segmentImpl.commit(false);
    }

    public boolean isTemporary() {
        return segmentImpl.isTemporary();
    }
}
