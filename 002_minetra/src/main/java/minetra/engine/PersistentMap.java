package minetra.engine;

import java.util.Map;

public interface PersistentMap<K, V> extends Map<K, V>
{
    /**
     * Returns a map in which k is mapped to v.
     */
    PersistentMap<K, V> with(K k, V v);

    /**
     * Returns a map without k.
     */
    PersistentMap<K, V> without(K k);

    /**
     * Returns a map with all the entries of map added.
     */
    PersistentMap<K, V> withAll(Map<? extends K, ? extends V> map);
}
