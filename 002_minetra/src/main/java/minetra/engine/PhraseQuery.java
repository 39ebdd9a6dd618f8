package minetra.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Matches the values in which the terms occur one after the other. With a slop each term may
 * stand up to that many positions away from its place in the phrase.
 */
public final class PhraseQuery extends PositionalQuery {
    private final List<PositionalQuery> terms = new ArrayList<PositionalQuery>();
    private int slop;

    public void add(PositionalQuery term) {
        terms.add(term);
    }

    public void setSlop(int slop) {
        this.slop = slop;
    }

    @Override
    public PositionalQuery copy() {
        PhraseQuery query = new PhraseQuery();
        // Terms are copied one by one, so the copy does not share them with this query.
        for (PositionalQuery term : terms)
            query.add(term.copy());
        query.setSlop(slop);
        return query;
    }

    @Override
    public Stamped compile(TermLookup index) {
        return compilePositional(index);
    }

    /** Null, an empty result, as soon as one term occurs nowhere. */
    @Override
    public PositionalIterator compilePositional(TermLookup index) {
        PositionalIterator[] iterators = new PositionalIterator[terms.size()];
        for (int i = 0; i < iterators.length; i++) {
            iterators[i] = terms.get(i).compilePositional(index);
            if (iterators[i] == null)
                return null;
        }
        return new PhraseIterator(iterators, slop);
    }

    @Override
    public void collectReferences(TermLookup index, Set<String> infoSet) {
        for (PositionalQuery term : terms)
            term.collectReferences(index, infoSet);
    }

    @Override
    public boolean isDeterministic() {
        // Like a boolean query with several required clauses.
        return terms.size() > 1;
    }

    /**
     * Walks the term iterators in step: a value every term has is a match when the positions
     * line up; the positions given are those where the phrase starts.
     */
    private static final class PhraseIterator implements PositionalIterator {
        private final PositionalIterator[] iterators;
        private final int slop;
        private final long[] values;
        private boolean started;
        private boolean pending;
        private long value;
        /**
         * Phrase starts for the value last found. matchPositions replaces this list, so positions
         * must be read before hasTimestamp is called again.
         */
        private List<Integer> starts = new ArrayList<Integer>();
        private int next;

        PhraseIterator(PositionalIterator[] iterators, int slop) {
            this.iterators = iterators;
            this.slop = slop;
            this.values = new long[iterators.length];
        }

        public boolean hasTimestamp() {
            if (!pending)
                pending = findMatch();
            return pending;
        }

        public long getTimestamp() {
            // Runs the search if hasTimestamp was not called first. Clearing pending lets the next
            // hasTimestamp look further, and resetting next restarts the position read.
            hasTimestamp();
            pending = false;
            next = 0;
            return value;
        }

        public boolean hasNextPosition() {
            return next < starts.size();
        }

        public int nextPosition() {
            return starts.get(next++);
        }

        /** Moves all iterators to the next value they share whose positions form the phrase. */
        private boolean findMatch() {
            if (!started) {
                started = true;
                for (int i = 0; i < iterators.length; i++) {
                    if (!iterators[i].hasTimestamp())
                        return false;
                    values[i] = iterators[i].getTimestamp();
                }
            } else if (!advance(0)) {
                return false;
            }
            while (true) {
                // Every iterator catches up to the highest current value. With values {3, 5, 5}
                // the first one advances; if it lands on 7, the pass is not aligned and the next
                // pass aims at 7.
                long max = values[0];
                for (long v : values)
                    max = Math.max(max, v);
                boolean aligned = true;
                for (int i = 0; i < iterators.length; i++) {
                    while (values[i] < max) {
                        if (!advance(i))
                            return false;
                    }
                    aligned &= values[i] == max;
                }
                if (aligned) {
                    value = max;
                    if (matchPositions())
                        return true;
                    // The value is shared but the positions do not form the phrase, so the first
                    // iterator moves on and the others follow in the next pass.
                    if (!advance(0))
                        return false;
                }
            }
        }

        private boolean advance(int i) {
            if (!iterators[i].hasTimestamp())
                return false;
            values[i] = iterators[i].getTimestamp();
            return true;
        }

        /** Reads the positions of the current value and keeps the starts of the phrase. */
        private boolean matchPositions() {
            List<List<Integer>> positions = new ArrayList<List<Integer>>();
            for (PositionalIterator iterator : iterators) {
                List<Integer> list = new ArrayList<Integer>();
                // Each term iterator must hold at least one position for an aligned value, because
                // the do-while reads one before checking; all of them are consumed here.
                do {
                    list.add(iterator.nextPosition());
                } while (iterator.hasNextPosition());
                positions.add(list);
            }
            starts = new ArrayList<Integer>();
            for (int start : positions.get(0)) {
                boolean found = true;
                for (int i = 1; i < positions.size() && found; i++) {
                    found = false;
                    // Term i belongs at start + i. With slop 0, first-term positions {4, 9} and
                    // second-term {5, 11}, only 4 is kept; with slop 1 so is 9, since |11 - 10| =
                    // 1.
                    for (int p : positions.get(i))
                        found |= Math.abs(p - (start + i)) <= slop;
                }
                if (found)
                    starts.add(start);
            }
            return !starts.isEmpty();
        }
    }
}
