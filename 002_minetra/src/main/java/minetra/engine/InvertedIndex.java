/*
 * Builds an in-memory map from each term to the positions where it occurs. The input can be a
 * Lucene token list, text run through a Lucene Analyzer, or terms that already carry positions.
 * Postings live in a TreeMap, so terms sort in natural string order and findKey can return every
 * term with a given prefix as one contiguous sub-map. findIndexer gives the positions of one exact
 * term, and matches compiles an ExecutionPlan against this index and reports whether the result
 * carries a timestamp.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**A small in-memory inverted index from terms to the positions at which
 * they occur, against which queries can be matched.
 */
public final class InvertedIndex implements TermLookup {

    /**
     * Maps each term to its positions; the sorted order is what prefixRange relies on.
     */
    private final SortedMap<String,PositionList>  postings;

    private InvertedIndex() {
        postings=new TreeMap<String,PositionList>();
    }

    /** Constructs an inverted index over the given tokens.
     * @param tokens source tokens, in term-position order
     */
    public static InvertedIndex fromTokens(List<Token> tokens) {
        InvertedIndex index = new InvertedIndex();
        // Positions count up from 0 in token order, so the third token gets position 2.
        int position = 0;
        for (Token token : tokens) {
            index.addPosting(token.termText(),position++);
        }
        return index;
    }

    public static InvertedIndex fromText(String text, Analyzer analyzer) {
        try {
            InvertedIndex index = new InvertedIndex();
            int position = 0;
            TokenStream stream = analyzer.tokenStream(null, new StringReader(text));
            for (Token t = stream.next(); t != null; t = stream.next()) {
                index.addPosting(t.termText(), position++);
            }
            return index;
        } catch (IOException ioe) {
            // A read failure from the analyzer's stream surfaces as an unchecked MinetraException
            // with INTERNAL_ERROR.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe,
                                     "Where did that came from !?");
        }
    }
    
    /** Constructs an inverted index over the given terms.
     * @param searchTerms source search terms
     * @return InvertedIndex of the given terms
     */
    public static InvertedIndex fromTerms(List<PositionedTerm> searchTerms) {
        InvertedIndex index = new InvertedIndex();
        int count = 0;
        for (Iterator<PositionedTerm> iterator = searchTerms.iterator(); iterator.hasNext();) {
            PositionedTerm termWithPosition = iterator.next();
            String term = termWithPosition.getTerm();
            // Positions are taken from each term as given, not renumbered, so gaps and repeats in
            // the input are kept.
            int position = termWithPosition.getPosition();
            index.addPosting( term, position );
            count++;
        }
        return index;
    }
    
    /**
     * Creates the term's PositionList on its first occurrence and otherwise adds the position to
     * the existing list.
     */
    private void addPosting(String term, int position) {
        PositionList posting = postings.get(term);
        if (posting == null) {
            postings.put(term,new PositionList(position));
        } else {
            posting.addPosition(position);
        }
    }

    public AbstractStep findKey(String key) {
        return new KeyIterator(prefixRange(key).entrySet().iterator());
    }

    /**
     * Selects the terms that start with key as the range from key up to, but excluding, the key
     * with its last char raised by one. Example: for "ab" the bound is "ac", so subMap holds "ab"
     * and "abz" but not "ac". A char that wraps to 0 stays 0 and the step moves one place left; if
     * every char wraps, tailMap(key) is used instead.
     */
    private SortedMap<String,PositionList> prefixRange(String key) {
        // Create the first key that follows the prefix key.
        StringBuffer next = new StringBuffer(key);
        for ( int index = next.length()-1; index>=0; index-- ) {
            char c = next.charAt(index);
            c++; // may wrap around to 0
            next.setCharAt(index,c);
            if ( c != 0 ) {
                String nextKey = next.toString();
                return postings.subMap(key,nextKey);
            }
        }
        return postings.tailMap(key);
    }

    /**
     * Returns null, not an empty iterator, for an absent term, so callers must check.
     */
    public PositionalIterator findIndexer(String term) {
        PositionList posting = postings.get(term);
        if (posting == null)
            return null;
        else
            return new ValueIterator(posting);
    }

    /**
     * True only when compile returns a non-null Stamped whose hasTimestamp is true.
     */
    public boolean matches(ExecutionPlan query) {
        Stamped itr = query.compile(this);
        return itr != null && itr.hasTimestamp();
    }

    /**
     * Walks the entries of a prefix sub-map; currentKeyValues reads the entry set by the last
     * next(), so it must follow at least one next() call.
     */
    private final class KeyIterator extends AbstractStep {

        private final Iterator<Map.Entry<String,PositionList>> entries;
        private Map.Entry<String,PositionList> currentEntry;

        private KeyIterator(Iterator<Map.Entry<String,PositionList>> iterator) {
            entries = iterator;
        }

        public boolean hasNext() {
            return entries.hasNext();
        }

        public Object next () {
            currentEntry = entries.next();
            return currentEntry.getKey();
        }

        @Override
        public PositionalIterator currentKeyValues() {
            return new ValueIterator(currentEntry.getValue());
        }
    }

    private static final class ValueIterator implements PositionalIterator {

        private final PositionList posting;
        /**
         * Reports one timestamp only: true until getTimestamp is called.
         */
        private boolean pending = true;
        /**
         * Index into the posting's positions array of the next position to return.
         */
        private int nextIndex;

        private ValueIterator(PositionList posting) {
            this.posting = posting;
        }

        // Stamped

        public boolean hasTimestamp() { return pending; }

        /**
         * Always reports timestamp 1 and clears pending, so hasTimestamp is true only before the
         * first getTimestamp call.
         */
        public long getTimestamp() {
	    pending = false; return 1L; }

        // PositionalIterator
        
        public boolean hasNextPosition() {
            return nextIndex<posting.size();
        }

        public int nextPosition() {
            // Call only after hasNextPosition returned true; each call advances the cursor by one.
            return posting.getPositions()[nextIndex++];
        }

    }

}
