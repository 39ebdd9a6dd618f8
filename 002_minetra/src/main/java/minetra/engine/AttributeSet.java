/*
 * Presents a library child's metadata map as a Set of string key/value entries, so the AbstractSet
 * operations read and write that map. The map is fetched from the node on every call rather than
 * held, so each operation sees whatever map the node has at that moment. size and contains treat a
 * missing map as empty. add and remove pass the owning node to the map, and add also passes the
 * versionable flag given at construction. Iteration, including removal, delegates to a
 * MetadataEntryIterator over the current map.
 */
package minetra.engine;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set view of the string key/value entries stored for a library child.
 *
 */
public final class AttributeSet extends AbstractSet<Map.Entry<String, String>> {

    /**
     * The parent node for the attributes.
     */
    private final LibraryChildNode libraryChild;

    /**
     * The versioning flag.
     */
    private final boolean versionable;

    /**
     * Constructor.
     *
     * @param libraryChild parent node
     * @param versionable versioning
     */
    public AttributeSet(final LibraryChildNode libraryChild,
                        final boolean versionable) {
        this.libraryChild = libraryChild;
        this.versionable = versionable;
    }

    /**
     * Returns the attribute map.
     *
     * @return the map
     */
    private PageHashMap getAttributeMap() {
        // Fetched on each call, so this set never keeps a stale map of its own.
        return libraryChild.getMetadataMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        final PageHashMap map = getAttributeMap();
        final MetadataEntryIterator iterator = new MetadataEntryIterator(map);
        return new Iterator<Map.Entry<String, String>>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Map.Entry<String, String> next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        final PageHashMap map = getAttributeMap();
        // A node without a metadata map counts as an empty set.
        return map == null ? 0 : map.getNumEntries();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(Object o) {
        boolean contains = false;
        if (o instanceof Map.Entry) {
            final PageHashMap map = getAttributeMap();
            if (map != null) {
                contains = map.containsEntry((Map.Entry) o);
            }
        }
        return contains;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean add(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String newValue = entry.getValue();
        final PageHashMap map = getAttributeMap();
        // Checked before the put because a null return from put cannot tell an absent key from a
        // key mapped to null.
        final boolean oldContains = map.containsKey(key);
        final String oldValue = map.put(entry.getKey(),
                                        entry.getValue(),
                                        libraryChild,
                                        versionable);
        // The set changed unless the key already existed with an equal value. With key "a" holding
        // "x", adding ("a","x") returns false and adding ("a","y") returns true. A new key always
        // returns true, even with a null value.
        boolean equals = oldContains
                            && (newValue == null
                                    ? oldValue == null
                                    : newValue.equals(oldValue));
        return !equals;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove(Object o) {
        boolean removed = false;
        if (o instanceof Map.Entry) {
            final PageHashMap map = getAttributeMap();
            if (map != null) {
                // Objects that are not entries, and a missing map, return false without touching
                // the map.
                removed = map.removeEntry((Map.Entry) o, libraryChild);
            }
        }
        return removed;
    }
}
