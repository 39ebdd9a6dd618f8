package minetra.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class PhraseQueryTest {

    /** Index of one value (1) holding the words of a text at positions 0, 1, 2, ... */
    private static TermLookup index(String text) {
        final TreeMap<String, List<Integer>> postings = new TreeMap<String, List<Integer>>();
        String[] words = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (!postings.containsKey(words[i]))
                postings.put(words[i], new ArrayList<Integer>());
            postings.get(words[i]).add(i);
        }
        return new TermLookup() {
            public AbstractStep findKey(final String prefix) {
                final Iterator<Map.Entry<String, List<Integer>>> keys = postings.tailMap(prefix).entrySet().iterator();
                return new AbstractStep() {
                    private Map.Entry<String, List<Integer>> current, ahead;
                    public boolean hasNext() {
                        if (ahead == null && keys.hasNext()) {
                            ahead = keys.next();
                            if (!ahead.getKey().startsWith(prefix))
                                ahead = null;
                        }
                        return ahead != null;
                    }
                    public Object next() {
                        hasNext();
                        current = ahead;
                        ahead = null;
                        return current.getKey();
                    }
                    public PositionalIterator currentKeyValues() {
                        return positions(current.getValue());
                    }
                };
            }
            public PositionalIterator findIndexer(String name) {
                return postings.containsKey(name) ? positions(postings.get(name)) : null;
            }
        };
    }

    private static PositionalIterator positions(final List<Integer> list) {
        return new PositionalIterator() {
            private boolean read;
            private int next;
            public boolean hasTimestamp() { return !read; }
            public long getTimestamp() { read = true; return 1; }
            public boolean hasNextPosition() { return next < list.size(); }
            public int nextPosition() { return list.get(next++); }
        };
    }

    private static List<Long> matches(String text, int slop, String... words) {
        PhraseQuery phrase = new PhraseQuery();
        for (String word : words)
            phrase.add(new TermQuery(word));
        phrase.setSlop(slop);
        List<Long> result = new ArrayList<Long>();
        Stamped it = phrase.compile(index(text));
        while (it != null && it.hasTimestamp())
            result.add(it.getTimestamp());
        return result;
    }

    @Test
    public void wordsInOrderMatch() {
        assertEquals(Arrays.asList(1L), matches("the quick brown fox", 0, "quick", "brown"));
    }

    @Test
    public void wordsApartMatchOnlyWithinTheSlop() {
        assertEquals(Arrays.asList(), matches("the quick brown fox", 0, "quick", "fox"));
        assertEquals(Arrays.asList(1L), matches("the quick brown fox", 1, "quick", "fox"));
        assertEquals(Arrays.asList(), matches("the quick brown fox", 0, "quick", "cat"));
    }
}
