package minetra.engine;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** This class iterates over a list of KeyPredicates, returning the next in the list while keeping track
 * of the last non-empty sequence of index values of every key.
 *
 * If the KeyPredicate refers to an exprless node, a NaN marker is used and its key is null. */
public class IndexValueIterator {
  /**
   * This separate sentinel is needed because null is a valid key. It stands for the NaN marker or
   * an int or long overflow.
   */
  private static final Object EXHAUSTED               = new Object();
  /**
   * The marker is recognised by identity, so only this instance counts as a wildcard. Other NaN
   * float values convert normally.
   */
  private static final XQueryValue NAN_MARKER         = new FloatValue(Float.NaN);

  /** The list of predicates to traverse */
  private final KeyList               keyList;
  /** Number of keys in the key list */
  private final int                   size;
  /** The predicates supplying the key values */
  private final PredicateState[]      predicates;
  /** The predicate value iterator (scanner) that has yet to return a value */
  private Iterator<XQueryValue>[]     iterators;
  /** The current key values; null where no primitive key applies */
  private Object[]                    currentKeys;
  /** a recycling list wrapping the currentKeys */
  private List<Object>                list;

  /**
   * orderHint reflects only the most recent conversion or NaN marker, because convertValue resets
   * it to 0.
   */
  private int                         orderHint = 0;

  /** The one key that should be replaced by a fake single nan value and not by the predicate value at skipIndex */
  private final int                   skipIndex;
  private final int                   direction;
  /** The one key that should be replaced by the predicate value identified by replaceIndex at skipIndex */
  private final int                   replaceIndex;

  /** Keys before this index are skipped while their value is null. */
  private int                         rangeNodeIdx = -1;

  /**
   * Creates an iterator over key entries.
   * When skipIndex is not -1, the predicate identified at skipIndex is skipped to allow for range searches.
   * When replacingExprId is not -1, the value of this predicate is substituted to allow for range searches.
   * The values of all other predicates are the primary search value.
   *
   *
   * @param keyList       the non-empty list of kep predicates to traverse. Last key predicate changes fastest.
   * @param preds         the non-empty list of predicates with unknown value.
   * @param keyToIgnore   The predicate index to ignore (replaced by a nan wildcard)
   * @param replacingExprId The predicate index to substitute (replaced by another predicate at the same index)
   * @param direction     If the skipped index is <code>nan</code>, then this value determines the orderhint..
   */
  public IndexValueIterator(KeyList keyList, PredicateState[] preds, int keyToIgnore, int replacingExprId, int direction) {
    this.keyList = keyList;
    skipIndex = keyToIgnore;
    replaceIndex = replacingExprId;
    this.direction = direction;
    this.size = keyList.nodes.size();
    predicates = preds;
    iterators = createIterators();
    currentKeys = new Object[size];
    list = Arrays.asList(currentKeys);
  }

  public IndexValueIterator(KeyList keyList, PredicateState[] preds) {
    this(keyList,preds,-1,-1,0);
  }

  private Iterator<XQueryValue>[] createIterators() {
    return (Iterator<XQueryValue>[]) new Iterator[size];
  }

  /** Converts a value from XQuery type into primitive Java type.
   * In the case that an int or long cannot represent the value, null is returned and
   * the sign of the value becomes the order hint.
   */
  public Object convertValue(KeyedIndexBase index, int indexValueType, XQueryValue value) {
    orderHint=0;
    switch (indexValueType) {
    case 0:
      return value.asString();
    case 256:
      try {
        return value.asInt();
      }
      catch (MinetraException e) {
        // Only error 3902 is turned into a null key. Any other error propagates. Example: a
        // positive value too large for an int returns null with orderHint 1; a negative one gives
        // -1.
        if (e.getErrorCode()!=MinetraException.XQUERY_ERROR_VALUE) throw e;
        // if int conversion was impossible, try regular conversion
        BigInteger bigInt = value.asInteger();
        orderHint=bigInt.signum();
        return null;
      }
    case 512:
      try {
        return value.asLong();
      }
      catch (MinetraException e) {
        if (e.getErrorCode()!=MinetraException.XQUERY_ERROR_VALUE) throw e;
        // if long conversion was impossible, try regular conversion
        BigInteger bigInt = value.asInteger();
        orderHint=bigInt.signum();
        return null;
      }
    case 768:
      return new Float(value.asFloat());
    case 1024:
      return new Double(value.asDouble());
    case 1280:
    case 1536:
    case 1792:
    case 3328:
    case 3584:
      return value.asString();
    default:
      throw new MinetraXQueryInternalException("Unknown index type: "+index.getOptions());
    }
  }

  /**
   * The loop skips null keys only for positions before rangeNodeIdx. A NaN marker returns null at
   * once, and a non-zero direction overrides the order hint.
   */
  private Object nextKey(int index) {
    Object key;
    do {
      if (!iterators[index].hasNext()) return EXHAUSTED;

      XQueryValue value = iterators[index].next();
      if (value == NAN_MARKER) {
        if (direction!=0) orderHint=direction;
        return null;
      }
      int indexValueType = keyList.positions.get(index).intValue();
      key = convertValue(keyList.owner.index, indexValueType, value);
    } while (index < rangeNodeIdx && key==null);
    return key;
  }

  /**
   * Advances to the next iteration..
   * When the result is null, every value is exhausted.
   *
   * @return The newly computed key sequence. Do not modify the returned object.
   */
  public List<Object> advance() {
    // This works like an odometer. It finds the rightmost position whose iterator still yields a
    // value, then restarts every position to its right. Example: with keys a1,a2 and b1,b2 the
    // sequence is [a1,b1], [a1,b2], [a2,b1], [a2,b2], then null.
    int i = size - 1;
    for (; i>=0 ;i--) {
      // On the first call every iterator is null, so no position advances and all are built below.
      if (iterators[i] == null) continue;
      Object key = nextKey(i);
      if (key != EXHAUSTED) {
        currentKeys[i] = key;
        break;
      }
    }
    // Once the iterators exist and every position is exhausted, the iteration is over.
    if (i<0 && iterators[0]!=null) return null;
    for (i++;i<size;i++) {
      // The skipped position receives either the replacing predicate's values or a single NaN
      // wildcard.
      if (i==skipIndex) {
        if (replaceIndex!=-1) iterators[i] = predicates[replaceIndex].iterateValues();
        else iterators[i] = Collections.singleton(NAN_MARKER).iterator();
      }
      else {
        if (keyList.nodes.get(i).resultIndex == -1) {
          // We won't find values of exprless indexes by their value so don't even try..
          iterators[i] = Collections.singleton(NAN_MARKER).iterator();
        } else {
          iterators[i] = predicates[keyList.nodes.get(i).resultIndex].iterateValues();
        }

      }
      Object key = nextKey(i);
      // A predicate with no values at any position ends the whole iteration.
      if (key == EXHAUSTED) return null;
      currentKeys[i] = key;
    }
    // The same list object, backed by currentKeys, is returned every time. Its contents change on
    // the next advance.
    return list;
  }

  public int getOrderHint() {
    return orderHint;
  }

  public  void setRangeNodeIdx(int aRangeNodeIdx) {
    this.rangeNodeIdx = aRangeNodeIdx;
  }

  public  int getRangeNodeIdx() {
    return rangeNodeIdx;
  }
}
