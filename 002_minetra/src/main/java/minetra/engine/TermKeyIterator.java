package minetra.engine;

/**
 * Key iterator of a single term: it yields the term when the index holds it. A frozen term comes
 * from a copy made for an index of rotated terms, where a whole word is stored behind a NUL
 * character (see {@link NodeFullTextIndex#rotateTerm(String)}), so it is looked up in that form.
 */
public class TermKeyIterator extends TermFilterIterator {
    private final String key;

    public TermKeyIterator(TermLookup index, String term, boolean frozen) {
        // A char added to a String concatenates, so a frozen key is NUL followed by the term.
        key = frozen ? (char) 0 + term : term;
        setKeyIterator(index.findKey(key));
    }

    @Override
    public boolean matches(String candidateTerm) {
        // Only an exact match of the stored key, NUL prefix included, passes the filter.
        return key.equals(candidateTerm);
    }
}
