package minetra.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClauseScorerTest {

    private static Stamped stream(final long... timestamps) {
        return new Stamped() {
            private int next;
            public boolean hasTimestamp() { return next < timestamps.length; }
            public long getTimestamp() { return timestamps[next++]; }
        };
    }

    private static List<Long> hits(ClauseScorer scorer) {
        List<Long> result = new ArrayList<Long>();
        while (scorer.hasTimestamp()) {
            result.add(scorer.getTimestamp());
        }
        return result;
    }

    @Test
    public void hitsAreInAllRequiredAndNoProhibitedClause() {
        ClauseScorer scorer = new ClauseScorer();
        scorer.add(stream(1, 3, 5, 7, 11), true, false);
        scorer.add(stream(3, 4, 7, 9, 11), true, false);
        scorer.add(stream(2, 7), false, true);
        scorer.add(stream(5, 11, 12), true, false);
        assertEquals(Arrays.asList(11L), hits(scorer));
    }

    @Test
    public void optionalClausesAddNoHits() {
        ClauseScorer scorer = new ClauseScorer();
        scorer.add(stream(1, 2, 3, 6), false, false);
        scorer.add(stream(2, 4, 6), true, false);
        scorer.add(stream(0, 5, 6, 8), false, false);
        assertEquals(Arrays.asList(2L, 4L, 6L), hits(scorer));
    }
}
