/*
 * Persistent sorted map that also offers range views bounded by keys, with an inclusive flag for
 * each bound, plus a key set view.
 */
package minetra.engine;

public interface SortedMapView<K,V> extends PersistentMap<K, V>, SortedRangeMap<K, V> {
    SortedMapView<K, V> subMapView(K fromKey, boolean fromInclusive, K toKey, boolean toInclusive);

    SortedMapView<K, V> tailView(K fromKey, boolean fromInclusive);

    SortedMapView<K, V> headView(K toKey, boolean toInclusive);

    MapKeySet<K> keySetView();

}
