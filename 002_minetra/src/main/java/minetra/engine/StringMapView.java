package minetra.engine;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A String->String {@link Map} whose reads go to the map returned by {@link #getBackingMap()}
 * and whose writes and removals go through {@link #storeValue(String, String)}.
 */
public abstract class StringMapView extends AbstractMap<String, String> {
  /**
   * The map all reads, sizes and iteration see; writes never touch it directly, so storeValue must
   * keep it current.
   */
  public abstract Map<String, String> getBackingMap();
  // also called with a null value by remove(Object)
  public abstract String storeValue(String k, String v);

  @Override
  public final boolean containsKey(Object k) {
    return getBackingMap().containsKey(k);
  }

  @Override
  public final String get(Object k) {
    return getBackingMap().get(k);
  }

  @Override
  public final String put(String k, String v) {
    return storeValue(k, v);
  }

  @Override
  public final String remove(Object k) {
    // A remove is a store of null, so storeValue decides whether null means deletion; a non-String
    // key fails here with ClassCastException.
    return storeValue((String)k, null);
  }

  @Override
  public final Set<Entry<String, String>> entrySet() {
    return new EntrySet();
  }

  /**
   * Entry set over the backing map; additions are stored through {@link #put}.
   */
  private final class EntrySet extends AbstractSet<Entry<String, String>> {
    @Override
    public Iterator<Entry<String, String>> iterator() {
      return new EntrySetIterator();
    }

    @Override
    public int size() {
      return getBackingMap().size();
    }

    @Override
    public boolean add(Entry<String, String> e) {
      String newValue = e.getValue(), oldValue = put(e.getKey(), newValue);
      // Reports a change when the stored value differs from the new one, treating null as
      // "absent": null to "a" is true, "a" to "a" is false.
      return oldValue == null ? newValue != null : !oldValue.equals(newValue);
    }
  }

  /**
   * Iterates the entries of the backing map; {@link #remove()} removes the last returned key
   * through this map.
   */
  private final class EntrySetIterator implements Iterator<Entry<String, String>> {
    private final Iterator<Entry<String, String>> entries;
    private String lastKey;

    public EntrySetIterator() {
      Map<String, String> map = getBackingMap();
      entries = map.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
      return entries.hasNext();
    }

    @Override
    public Entry<String, String> next() {
      Entry<String, String> entry = entries.next();
      lastKey = entry.getKey();
      return entry;
    }

    @Override
    public void remove() {
      // Null lastKey means next() has not been called or remove() already ran for this entry, so a
      // second remove is rejected.
      if (lastKey == null)
        throw new IllegalStateException();
      // Removal goes through storeValue rather than the backing iterator, so the entries iterator
      // may see a changed map on its next step.
      String removedValue = StringMapView.this.remove(lastKey);
      lastKey = null;
      // A null old value means the key had already gone from the map, which is reported as a
      // concurrent change.
      if (removedValue == null)
        throw new ConcurrentModificationException();
    }
  }
}
