package minetra.engine;

import java.util.Map;
import java.util.SortedMap;

/**
 * A sorted map with extra operations for inclusive and exclusive ranges.
 */
public interface SortedRangeMap<K, V> extends SortedMap<K, V> {
	/**
	 * Get the first entry in the maps ordering, return it as a Map.Entry
	 */
	public Map.Entry<K,V> firstEntry();
	
	/**
	 * Get the last entry in the maps ordering, return it as a Map.Entry
	 */
	public Map.Entry<K,V> lastEntry();
	
	/**
	 * Each bound carries its own flag saying whether the bound itself is included.
	 */
	public SortedRangeMap<K,V> subMapView(K from, boolean fromInclusive, K to, boolean toInclusive);
	public SortedRangeMap<K,V> headView(K to, boolean toInclusive);
	public SortedRangeMap<K,V> tailView(K from, boolean fromInclusive);
}
