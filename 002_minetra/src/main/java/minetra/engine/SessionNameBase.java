package minetra.engine;

/**
 * Namebase whose codes are kept by the session under a root page.
 */
public final class SessionNameBase
    extends IndexStore
{
    /** The session associated with this namebase */
    private final RemoteSession session;

    /** The root page of this namebase */
    private final long rootPage;

    /**
     * Every operation is passed on to the session, keyed by this root page.
     */
    public SessionNameBase(final RemoteSession session, final long rootpage)
    {
        this.session = session;
        rootPage = rootpage;
    }

    @Override
    public int lookup(final String theString, final boolean createIfMissing)
    {
        return session.getOrAssignNameCode(rootPage, theString, createIfMissing);
    }

    @Override
    public String get(final int code)
    {
        return session.getNameForCode(rootPage, code);
    }

    @Override
    public void clear()
    {
        session.compactIndex(rootPage);
    }

    @Override
    public int getCapacity()
    {
        return session.getIndexLevel(rootPage);
    }

    @Override
    public int getNumEntries()
    {
        return session.getIndexPageSize(rootPage);
    }
}
