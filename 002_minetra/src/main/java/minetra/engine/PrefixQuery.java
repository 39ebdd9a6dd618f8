package minetra.engine;

/**
 * Matches every term that starts with the prefix. A copy is frozen like a {@link TermQuery}: on an
 * index of rotated terms the prefix is looked up behind the NUL that starts a whole word.
 */
public final class PrefixQuery extends MultiTermQuery {
    private final String prefix;
    /**
     * Set only on copies, and decides whether lookups carry the leading NUL.
     */
    private boolean frozen;

    public PrefixQuery(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public PositionalQuery copy() {
        PrefixQuery query = new PrefixQuery(prefix);
        query.frozen = true;
        return query;
    }

    @Override
    public AbstractStep getKeyIterator(TermLookup index) {
        return index.findKey(frozen ? (char) 0 + prefix : prefix);
    }
}
