/*
 * Searches a B-tree index for entries whose key matches a template list of master keys with one
 * position left open for a term. findKey finds the entries that share the master keys before that
 * position together with the given term, and yields the term of each. findIndexer looks up the
 * single entry whose key equals the master keys with the term substituted. Both key lists are
 * built once and overwritten on every call.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked"})
public class KeyPrefixSearch implements TermLookup {

    private final BtreeIndex indexer;
    private final List<?> masterKeys;
    private final int keyPosition;

    private final List<Object> searchKey;
    private final List<Object> termKey;

    public KeyPrefixSearch(BtreeIndex indexer, List<?> masterKeys, int ftiIndex) {
        this.indexer = indexer;
        this.masterKeys = masterKeys;
        this.keyPosition = ftiIndex;

        // Holds the master keys before ftiIndex plus one slot for the term; ftiIndex must be below
        // masterKeys.size(). For masterKeys [a, b, c] and ftiIndex 1 this is [a, null].
        searchKey = new ArrayList<Object>(ftiIndex + 1);
        for (int i = 0; i < ftiIndex; i++) {
            searchKey.add(masterKeys.get(i));
        }
        searchKey.add(null);

        termKey = new ArrayList<Object>(masterKeys);
    }

    /**
     * Finds all keys that match the specified key only in the prefix portion.
     */
    public AbstractStep findKey(String key) {
        searchKey.set(keyPosition, key);
        // The prefix list serves as both bounds of the lookup. When the open position is the last
        // master key nothing follows it, so every hit is kept; otherwise the filter checks the
        // trailing components.
        final AbstractStep iterator = indexer.lookup(searchKey, searchKey, true, true, false, false, false);
        if (keyPosition == this.masterKeys.size() - 1) {
            return new AllKeyIterator(iterator);
        } else {
            return new FilteredKeyIterator(iterator);
        }
    }

    /**
     * Looks up the entry for the master key with the term at the key position.
     */
    public PositionalIterator findIndexer(String term) {
        termKey.set(keyPosition, term);
        return indexer.findEntry(termKey, 0);
    }

    public static int getKeyPosition(KeyPrefixSearch search) {
        return search.keyPosition;
    }

    public static List getMasterKeys(KeyPrefixSearch search) {
        return search.masterKeys;
    }

    private final class FilteredKeyIterator extends AbstractStep {

        private final AbstractStep delegate;
        private Object pendingKey;

        private FilteredKeyIterator(AbstractStep iterator) {
            this.delegate = iterator;
        }

        public boolean hasNext() {
            // Pulls delegate keys until one matches or the delegate runs out, parking the term in
            // pendingKey; the delegate stops right after the match, so currentKeyValues then
            // reports that entry.
            while (pendingKey==null) {
                if (!delegate.hasNext()) {
                    return false;
                } else {
                    pendingKey = matchKey(delegate.next());
                }
            }
            return true;
        }

        private Object matchKey(Object key) {
            List<?> keyList = (List) key;
            int size = KeyPrefixSearch.getMasterKeys(KeyPrefixSearch.this).size();
            for (int i = KeyPrefixSearch.getKeyPosition(KeyPrefixSearch.this) + 1; i < size; i++) {
                // Every component after the open position must equal the master key: with
                // masterKeys [a, b, c] and position 1, [a, x, c] yields x and [a, x, d] is
                // dropped.
                if (!KeyPrefixSearch.getMasterKeys(KeyPrefixSearch.this).get(i).equals(keyList.get(i))) {
                    return null;
                }
            }
            return keyList.get(KeyPrefixSearch.getKeyPosition(KeyPrefixSearch.this));
        }

        public Object next() {
            Object result = pendingKey;
            pendingKey = null;
            return result;
        }

        @Override
        public PositionalIterator currentKeyValues() {
            return delegate.currentKeyValues();
        }
    }

    private final class AllKeyIterator extends AbstractStep {

        private final AbstractStep delegate;

        private AllKeyIterator(AbstractStep iterator) {
            this.delegate = iterator;
        }

        @Override
        public PositionalIterator currentKeyValues() {
            return delegate.currentKeyValues();
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Object next() {
            return ((List) delegate.next()).get(KeyPrefixSearch.getKeyPosition(KeyPrefixSearch.this));
        }
    }

}
