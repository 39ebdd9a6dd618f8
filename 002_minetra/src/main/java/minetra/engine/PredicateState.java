/*
 * Holds a predicate's values, either as one single value or as a collection, together with a type
 * code and a count.
 */
package minetra.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class PredicateState {
  public short typeCode;
  public int count;
  public XQueryValue single;
  public Collection<XQueryValue> items;

  /**
   * single takes precedence over items, and when both are null the iterator is empty.
   */
  public Iterator<XQueryValue> iterateValues() {
    return single == null ?
      (items == null ?
        Collections.<XQueryValue>emptySet().iterator() :
        items.iterator()) :
      Collections.singleton(single).iterator();
  }
}
