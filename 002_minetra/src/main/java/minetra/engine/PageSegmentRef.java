package minetra.engine;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A reference to a database, identified by its page id.
 */
public final class PageSegmentRef extends RemoteSegmentRef
{
    /**
     * Holds the page id given to the constructor. database() looks the database up through the
     * session on every call instead of caching it.
     */
    private final long dbId;

    public PageSegmentRef(final RemoteSession remoteSession, final long pageId)
    {
        super(remoteSession);
        this.dbId = pageId;
    }

    @Override
    public StoredDatabase database()
    {
        return getRemoteSession().getDatabaseForPage(dbId);
    }

    @Override
    public void write(final DataOutput dataOutput)
            throws IOException
    {
        // Written layout: a 0 tag byte, then the 8-byte database page id.
        dataOutput.writeByte(0);
        dataOutput.writeLong(dbId);
    }

    /**
     * Creates a segment id for this reference; equality and hash code
     * are based on it.
     */
    public SegmentId createHandle()
    {
        final RemoteSession session = getRemoteSession();
        final StoredDatabase db = database();
        final String name = getId();
        // A new SegmentId is built on every call, so handles must be compared with equals, never
        // by identity.
        return new SegmentId(session, db, name, false);
    }

    /**
     * hashCode and equals both rebuild a SegmentId through the session on every call, so they
     * follow the session's current state.
     */
    @Override
    public int hashCode()
    {
        return createHandle().hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        return createHandle().equals(obj);
    }

    /**
     * Returns the segment id of this reference as known to the session.
     */
    public String getId()
    {
        return getRemoteSession().getSegmentId(this);
    }
}
