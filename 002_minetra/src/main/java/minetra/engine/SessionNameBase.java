package minetra.engine;

/**
 * Namebase whose codes are kept by the session under a root page.
 */
public final class SessionNameBase
    extends IndexStore
{
    /** The session associated with this namebase */
    private final NamebaseSession session;

    /** The root page of this namebase */
    private final long rootPage;

    /**
     * Every operation is passed on to the session, keyed by this root page.
     */
    public SessionNameBase(final NamebaseSession session, final long rootpage)
    {
        this.session = session;
        rootPage = rootpage;
    }

    @Override
    public int lookupCode(final String theString, final boolean createIfMissing)
    {
        return session.lookupNameCode(rootPage, theString, createIfMissing);
    }

    @Override
    public String get(final int code)
    {
        return session.getNameOfCode(rootPage, code);
    }

    @Override
    public void reset()
    {
        session.resetNames(rootPage);
    }

    @Override
    public int getMaxCode()
    {
        return session.getMaxNameCode(rootPage);
    }

    @Override
    public int getNumEntries()
    {
        return session.getNameCount(rootPage);
    }
}
