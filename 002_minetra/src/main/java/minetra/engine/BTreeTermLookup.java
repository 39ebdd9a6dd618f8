/*
 * Looks up terms in a B-tree index whose keys are an optional fixed prefix, then the term's UTF-8
 * bytes, then, when a suffix is set, a zero byte followed by that suffix. findKey opens a cursor
 * from a key built from prefix and term and wraps it so callers get terms back as strings: every
 * key, or only keys ending in zero plus suffix. findIndexer builds the exact full key and reads
 * its index entry. Both iterators expose the cursor's current item as the values for the last key
 * reached.
 */
package minetra.engine;

public final class BTreeTermLookup implements TermLookup {
    private final ConcurrentBTreeIndex indexRef;
    private final byte []prefix;
    private final byte []suffix;

    public BTreeTermLookup(ConcurrentBTreeIndex concurrentIndexRef, byte prefix[], byte suffix[]) {
        indexRef = concurrentIndexRef;
        this.prefix = prefix;
        this.suffix = suffix;
    }
    
    /**
     * The key given to beginRecord holds only prefix and term, with no separator or suffix, so
     * matching on the suffix is left to FilteredKeyIterator.
     */
    public AbstractStep findKey(String term) {
        int prefixLen = prefix == null? 0: prefix.length;
        int len = prefixLen + Page.getUtf8Length(term);
        byte []key = new byte[len];
        if (prefix != null) {
            System.arraycopy(prefix, 0, key, 0, prefixLen);
        }
        Page.writeString(key, prefixLen, term);
        IndexCursor iterator = indexRef.beginRecord(key, key, true, true, false, false, false);
        if (suffix == null) {
            return new AllKeyIterator(iterator, prefixLen);
        }
        else {
            return new FilteredKeyIterator(iterator, prefixLen, suffix);
        }
    }
    
    public PositionalIterator findIndexer(String term) {
        int prefixLen = prefix == null? 0: prefix.length;
        int suffixOffset = prefixLen + Page.getUtf8Length(term);
        // One extra byte holds the zero separator; it is never written because a new Java array is
        // zero-filled. Example: a 2-byte prefix, term "ab" and a 3-byte suffix give suffixOffset 4
        // and len 8.
        int len = suffix == null?  suffixOffset: suffixOffset + 1 + suffix.length;
        byte []key = new byte[len];
        if (prefix != null) {
            System.arraycopy(prefix, 0, key, 0, prefixLen);
        }
        Page.writeString(key, prefixLen, term);
        if (suffix != null) {
            System.arraycopy(suffix, 0, key, suffixOffset+1, suffix.length);
        }
        return indexRef.readPage(key, 0);
    }
    
    private static final class AllKeyIterator extends AbstractStep {
        private final IndexCursor source;
        private final int prefixLen;
        
        private AllKeyIterator(IndexCursor iterator, int prefixLen) {
            this.source = iterator;
            this.prefixLen = prefixLen;
        }
        
        public boolean hasNext() {
            return source.hasNext();
        }

        public Object next() {
            byte []next = source.next();
            // Decodes from prefixLen to the end of the key, so the prefix is stripped but any
            // separator and suffix bytes stay in the returned string.
            return Page.decodeString(next, prefixLen, next.length);
        }

        @Override
        public PositionalIterator currentKeyValues() {
            return source.getCurrentItem();
        }
        
    }

    private static final class FilteredKeyIterator extends AbstractStep {
        private final IndexCursor source;
        private final int prefixLen;
        private final byte []suffix;
        /**
         * Holds the next matching term between hasNext and next; null means nothing is buffered.
         */
        private String pendingKey;
        
        private FilteredKeyIterator(IndexCursor iterator, int prefixLen, byte suffix[]) {
            this.source = iterator;
            this.prefixLen = prefixLen;
            this.suffix = suffix;
        }

        public boolean hasNext() {
            // Skips non-matching keys until one matches and leaves the cursor on it, so
            // currentKeyValues called before next refers to the buffered term.
            while (pendingKey == null) {
                if (!source.hasNext()) {
                    return false;
                }
                pendingKey = extractKey(source.next());
            }
            return true;
        }
        
        // returns the term if the key ends with a zero byte followed by the suffix, else null
        private String extractKey(byte []key) {
                int suffixLen = suffix.length;
                int suffixStart = key.length-suffixLen;
                // Example: prefixLen 2, a 3-byte suffix and a 10-byte key give suffixStart 7;
                // key[6] must be 0, key[7..9] must equal the suffix, and the term is bytes 2 to 6.
                // A key with no room for a separator after the prefix is rejected.
                if (suffixStart <= prefixLen) {
                    return null;
                }
                int stringEnd = suffixStart - 1;
                if (key[stringEnd] != 0) {
                    return null;
                }
                for (int i = 0; i < suffixLen; i++) {
                    if (key[suffixStart+i] != suffix[i]) {
                        return null;
                    }
                }
                return Page.decodeString(key, prefixLen, stringEnd);
            }

        public Object next() {
            // Returns and clears the buffered term, so it depends on a preceding hasNext that
            // returned true.
            String result = pendingKey;
            pendingKey = null;
            return result;
        }

        @Override
        public PositionalIterator currentKeyValues() {
            return source.getCurrentItem();
        }
        
    }
}
