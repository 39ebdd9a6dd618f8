/*
 * Presents the keys of a sorted range map as a sorted set backed by that map, so size, membership,
 * ordering and the first and last elements all read through to the map. Range methods wrap the
 * map's sub, head and tail views in new key sets rather than copying them. Iteration walks the
 * map's entries and yields their keys.
 */
package minetra.engine;

import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public final class MapKeySet<E> extends AbstractSet<E> implements SortedElementSet<E> {
    private final SortedRangeMap<E, ?> map;
    public MapKeySet(final SortedRangeMap<E, ?> map) {
        this.map = map;
    }

    @Override
    public IterableIterator<E> iterator() {
        return new ReadOnlyIterator<E>() {
            private final Iterator<? extends Map.Entry<E, ?>> entries = mapOf(MapKeySet.this).entrySet().iterator();
            public boolean hasNext() {
                return entries.hasNext();
            }
            public E next() {
                return entries.next().getKey();
            }
        };
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override public boolean contains(final Object o) {
        return map.containsKey(o);
    }

    public Comparator<? super E> comparator() {
        return map.comparator();
    }

    public E first() {
        return map.firstKey();
    }

    public E last() {
        return map.lastKey();
    }

    public SortedElementSet<E> rangeOf(final E fromElement, final boolean fromInclusive, final E toElement, final boolean toInclusive) {
        return new MapKeySet<E>(map.subMapView(fromElement, fromInclusive, toElement, toInclusive));
    }

    public SortedElementSet<E> headSetOf(final E toElement, final boolean inclusive) {
        return new MapKeySet<E>(map.headView(toElement, inclusive));
    }

    public SortedElementSet<E> tailSetOf(final E fromElement, final boolean inclusive) {
        return new MapKeySet<E>(map.tailView(fromElement, inclusive));
    }

    /**
     * The two-argument forms follow the usual sorted-set bounds: subSet includes its lower bound
     * and excludes its upper bound, headSet excludes its bound and tailSet includes it. For keys
     * 1, 2 and 3, subSet(1, 3) yields 1 and 2.
     */
    public SortedElementSet<E> subSet(final E fromElement, final E toElement) {
        return rangeOf(fromElement, true, toElement, false);
    }
    public SortedElementSet<E> headSet(final E toElement) {
        return headSetOf(toElement, false);
    }
    public SortedElementSet<E> tailSet(final E fromElement) {
        return tailSetOf(fromElement, true);
    }

    /**
     * Static accessor to the backing map, used by the anonymous iterator to reach the entries.
     */
    public static SortedRangeMap mapOf(final MapKeySet set) {
        return set.map;
    }
}
