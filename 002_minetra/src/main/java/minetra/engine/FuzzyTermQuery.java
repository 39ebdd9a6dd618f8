package minetra.engine;

/**
 * Matches the terms similar to the given one (term~): the edit distance must be less than half the
 * length of the shorter of the two terms, so "roam~" matches "foam" and "roams". A copy is frozen
 * like a {@link TermQuery}.
 */
public final class FuzzyTermQuery extends MultiTermQuery {
    private final String term;
    private boolean frozen;

    public FuzzyTermQuery(String term) {
        this.term = term;
    }

    @Override
    public PositionalQuery copy() {
        FuzzyTermQuery query = new FuzzyTermQuery(term);
        query.frozen = true;
        return query;
    }

    @Override
    public AbstractStep getKeyIterator(TermLookup index) {
        // A frozen copy looks up keys stored behind a leading char 0. matches strips that prefix
        // before comparing.
        final String prefix = frozen ? String.valueOf((char) 0) : "";
        final String target = term;
        TermFilterIterator matcher = new TermFilterIterator() {
            @Override
            public boolean matches(String candidateTerm) {
                String candidate = candidateTerm.substring(prefix.length());
                // For "abc" and "abd" the distance is 1, and 2 < 3 matches. A two-character term
                // only matches at distance 0, and an empty term never matches.
                return 2 * editDistance(target, candidate) < Math.min(target.length(), candidate.length());
            }
        };
        matcher.setKeyIterator(index.findKey(prefix));
        return matcher;
    }

    /** Levenshtein distance: insertions, deletions and substitutions of one character. */
    static int editDistance(String a, String b) {
        // Only two rows are kept, so memory is b.length() + 1 ints per row, whatever the length of
        // a.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
