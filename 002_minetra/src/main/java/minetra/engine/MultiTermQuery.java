/*
 * Expands a query into every matching index key and merges the value streams of those keys into
 * one stream. Subclasses supply only the key iterator. compile yields ascending values,
 * compilePositional yields ascending values with their positions, and collectReferences lists the
 * keys themselves. Each merge uses a heap of small wrappers that cache the current value, and
 * position, of one key's iterator, so the heap can compare them without advancing the iterators.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class MultiTermQuery extends PositionalQuery {
  public abstract AbstractStep getKeyIterator(TermLookup index);

  @Override
  public final Stamped compile(TermLookup index) {
    AbstractStep keyIterator = this.getKeyIterator(index);
    // Keys whose value iterator is already empty are skipped here, so every wrapper can later be
    // primed with a first value without a further check.
    List list = new ArrayList();

    while(keyIterator.hasNext()) {
      keyIterator.next();
      PositionalIterator iterator = keyIterator.currentKeyValues();
      if(iterator.hasTimestamp()) {
        list.add(new MultiTermQuery.TermItr(iterator));
      }
    }

    // No matches yield null, and a single match returns its own iterator unwrapped. Only two or
    // more keys go through the heap.
    switch(list.size()) {
    case 0:
      return null;
    case 1:
      return MultiTermQuery.TermItr.getIterator((MultiTermQuery.TermItr)list.get(0));
    default:
      return new MultiTermQuery.ResultItr(list);
    }
  }

  @Override
  public final PositionalIterator compilePositional(TermLookup index) {
    AbstractStep keyIterator = this.getKeyIterator(index);
    ArrayList list = new ArrayList();

    while(keyIterator.hasNext()) {
      keyIterator.next();
      PositionalIterator iterator = keyIterator.currentKeyValues();
      if(iterator.hasTimestamp()) {
        list.add(new MultiTermQuery.TermItrWithPosition(iterator));
      }
    }

    switch(list.size()) {
    case 0:
      return null;
    case 1:
      return MultiTermQuery.TermItrWithPosition.getIterator((MultiTermQuery.TermItrWithPosition)list.get(0));
    default:
      return new MultiTermQuery.ResultItrWithPosition(list);
    }
  }

  @Override
  public final void collectReferences(TermLookup index, Set<String> terms) {
    AbstractLongSource keyIterator = this.getKeyIterator(index);
    // Only the keys are gathered, never their values; a key that is not a String fails the cast.
    for(Object key : keyIterator) {
      terms.add((String)key);
    }

  }

  @Override
  public final boolean isDeterministic() {
    return false;
  }

  // Merges the values of several term iterators in ascending order.
  private static final class ResultItr implements Stamped {
    private final MultiTermQuery.TermQueue queue;

    private ResultItr(Collection<MultiTermQuery.TermItr> list) {
      for(MultiTermQuery.TermItr t : list) {
        // Each wrapper must hold its first value before the heap is built, because the heap orders
        // entries by that cached value.
        MultiTermQuery.TermItr.reload(t);
      }

      this.queue = new MultiTermQuery.TermQueue(list);
    }

    public boolean hasTimestamp() {
      return !this.queue.isEmpty();
    }

    /**
     * Returns the smallest cached value, then advances that wrapper. An exhausted wrapper leaves
     * the heap; otherwise the heap is reordered. For example, keys with values {1,4} and {2,3}
     * give 1, 2, 3, 4.
     */
    public long getTimestamp() {
      MultiTermQuery.TermItr head = this.queue.peek();
      long result = MultiTermQuery.TermItr.getValue(head);
      if(MultiTermQuery.TermItr.advance(head)) {
        this.queue.adjustTop();
      } else {
        this.queue.remove();
      }

      return result;
    }
  }

  private static final class TermQueue extends HeapQueue<MultiTermQuery.TermItr> {
    private TermQueue(Collection<MultiTermQuery.TermItr> list) {
      super(list);
    }

    @Override
    public boolean lessThan(MultiTermQuery.TermItr a, MultiTermQuery.TermItr b) {
      return MultiTermQuery.TermItr.getValue(a) < MultiTermQuery.TermItr.getValue(b);
    }
  }

  private static final class TermItr {
    private final PositionalIterator iterator;
    private long currentValue;

    public TermItr(PositionalIterator iterator) {
      this.iterator = iterator;
    }

    private void loadValue() {
      this.currentValue = this.iterator.getTimestamp();
    }

    /**
     * On exhaustion currentValue keeps its last value; the caller then removes the wrapper from
     * the heap instead of reading it again.
     */
    private boolean next() {
      if(this.iterator.hasTimestamp()) {
        this.currentValue = this.iterator.getTimestamp();
        return true;
      } else {
        return false;
      }
    }

    public static PositionalIterator getIterator(MultiTermQuery.TermItr x0) {
      return x0.iterator;
    }

    public static long getValue(MultiTermQuery.TermItr x0) {
      return x0.currentValue;
    }

    public static void reload(MultiTermQuery.TermItr x0) {
      x0.loadValue();
    }

    public static boolean advance(MultiTermQuery.TermItr x0) {
      return x0.next();
    }
  }

  // Merges several term iterators by value and position, yielding each value once.
  private static final class ResultItrWithPosition implements PositionalIterator {
    private final MultiTermQuery.TermQueueWithPosition queue;
    /**
     * The value most recently returned by getTimestamp. Heap entries still carrying it hold unread
     * positions of that value.
     */
    private long currentValue;

    private ResultItrWithPosition(Collection<MultiTermQuery.TermItrWithPosition> list) {
      for(MultiTermQuery.TermItrWithPosition t : list) {
        MultiTermQuery.TermItrWithPosition.reload(t);
      }

      this.queue = new MultiTermQuery.TermQueueWithPosition(list);
    }

    public boolean hasTimestamp() {
      // Leftover positions of the current value are discarded until the heap head shows a
      // different value. This lets callers move on to the next value without consuming every
      // position.
      while(true) {
        MultiTermQuery.TermItrWithPosition head = this.queue.peek();
        if(head == null) {
          return false;
        }

        if(MultiTermQuery.TermItrWithPosition.getValue(head) != this.currentValue) {
          return true;
        }

        this.skipHead(head);
      }
    }

    /**
     * Skips leftover entries of the current value in the same way, then records and returns the
     * next value. It relies on hasTimestamp having returned true, since an empty heap has no head
     * to read.
     */
    public long getTimestamp() {
      while(true) {
        MultiTermQuery.TermItrWithPosition head = this.queue.peek();
        long value = MultiTermQuery.TermItrWithPosition.getValue(head);
        if(value != this.currentValue) {
          this.currentValue = value;
          return value;
        }

        this.skipHead(head);
      }
    }

    /**
     * Because equal values are ordered by position in the heap, one value's positions come out
     * ascending across keys. For example, key A at value 5 with positions 2 and 7, and key B at
     * value 5 with position 4, yield 2, 4, 7.
     */
    public boolean hasNextPosition() {
      MultiTermQuery.TermItrWithPosition head = this.queue.peek();
      return head != null && MultiTermQuery.TermItrWithPosition.getValue(head) == this.currentValue;
    }

    public int nextPosition() {
      MultiTermQuery.TermItrWithPosition head = this.queue.peek();
      int result = MultiTermQuery.TermItrWithPosition.getPosition(head);
      this.skipHead(head);
      return result;
    }

    private void skipHead(MultiTermQuery.TermItrWithPosition head) {
      if(MultiTermQuery.TermItrWithPosition.advance(head)) {
        this.queue.adjustTop();
      } else {
        this.queue.remove();
      }

    }
  }

  private static final class TermQueueWithPosition extends HeapQueue<MultiTermQuery.TermItrWithPosition> {
    private TermQueueWithPosition(Collection<MultiTermQuery.TermItrWithPosition> list) {
      super(list);
    }

    @Override
    public boolean lessThan(MultiTermQuery.TermItrWithPosition a, MultiTermQuery.TermItrWithPosition b) {
      // Ties on value are broken by position, which is what keeps the positions of one value in
      // ascending order across all keys.
      if(MultiTermQuery.TermItrWithPosition.getValue(a) == MultiTermQuery.TermItrWithPosition.getValue(b)) {
        return MultiTermQuery.TermItrWithPosition.getPosition(a) < MultiTermQuery.TermItrWithPosition.getPosition(b);
      } else {
        return MultiTermQuery.TermItrWithPosition.getValue(a) < MultiTermQuery.TermItrWithPosition.getValue(b);
      }
    }
  }

  private static final class TermItrWithPosition {
    private final PositionalIterator iterator;
    private long currentValue;
    private int position;

    private TermItrWithPosition(PositionalIterator iterator) {
      this.iterator = iterator;
    }

    private void loadValueAndPosition() {
      this.currentValue = this.iterator.getTimestamp();
      this.position = this.iterator.nextPosition();
    }

    /**
     * Moves to the next position of the current value first. Only when those run out does it load
     * the next value along with its first position, so the heap always sees a matching value and
     * position pair.
     */
    private boolean next() {
      if(this.iterator.hasNextPosition()) {
        this.position = this.iterator.nextPosition();
      } else {
        if(!this.iterator.hasTimestamp()) {
          return false;
        }

        // The new value and its first position are loaded together.
        this.loadValueAndPosition();
      }

      return true;
    }

    public static PositionalIterator getIterator(MultiTermQuery.TermItrWithPosition x0) {
      return x0.iterator;
    }

    public static long getValue(MultiTermQuery.TermItrWithPosition x0) {
      return x0.currentValue;
    }

    public static int getPosition(MultiTermQuery.TermItrWithPosition x0) {
      return x0.position;
    }

    public static void reload(MultiTermQuery.TermItrWithPosition x0) {
      x0.loadValueAndPosition();
    }

    public static boolean advance(MultiTermQuery.TermItrWithPosition x0) {
      return x0.next();
    }
  }
}
