package minetra.engine;

/**
 * Views return SortedMapView, so sub-views can be chained.
 */
public interface SortedMapView<K,V> extends PersistentMap<K, V>, SortedRangeMap<K, V> {
    SortedMapView<K, V> subMap(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    SortedMapView<K, V> tailMap(K fromKey, boolean fromInclusive);

    SortedMapView<K, V> headMap(K toKey, boolean toInclusive);

}
