/*
 * Query for a single term whose key iterator comes from a term lookup; copies are marked frozen,
 * and that flag is passed on to the iterator.
 */
package minetra.engine;

public final class TermQuery extends MultiTermQuery {
    private final String term;
    private boolean frozen;
    public TermQuery(String term) {
        this.term = term;
    }
    @Override
    public PositionalQuery copy() {
        TermQuery query = new TermQuery(term);
        query.frozen = true;
        return query;
    }
    @Override
    public AbstractStep getKeyIterator(TermLookup index) {
        return new TermKeyIterator(index, term, frozen);
    }
}
