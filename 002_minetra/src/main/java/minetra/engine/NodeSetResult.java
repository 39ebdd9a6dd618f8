/*
 * Wraps a result sequence and removes duplicate values, choosing a strategy once from the source's
 * property bits after reading the first value. In ordered mode, a source lacking bit 2 is buffered
 * in a SplayTree and drained from it. Otherwise, a source with bit 1 set passes through, and one
 * without bit 1 but with bit 2 drops adjacent repeats. In unordered mode, a source with neither
 * bit has every value tracked in a HashSet. Once the source ends, property flags become 15.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.HashSet;

public class NodeSetResult extends ResultSequence {
  private final ResultSequence source;
  private int state;
  private XQueryValue lastValue;
  private SplayTree buffer;
  private HashSet<XQueryValue> seenValues;
  private int propertyFlags;

  public NodeSetResult(SourceInfo info, QueryContext context, boolean ordered, ResultSequence source) {
    super(info, context);
    if(ordered) {
      this.state = 0;
      this.propertyFlags = 3;
    } else {
      this.state = 1;
      this.propertyFlags = 1;
    }

    this.source = source;
  }

  // State machine that drops duplicate values of the source and, when ordered, sorts them.
  @Override
  public XQueryValue getNext() {
    XQueryValue value;
    int properties;
    switch(this.state) {
    case 0:
      value = this.source.getNext();
      if(value == null) {
        this.state = 7;
        this.propertyFlags = 15;
        return null;
      }

      properties = this.source.getProperties();
      // A lone value needs no buffering: it is returned at once, and state 2 ends the sequence on
      // the next call.
      if((properties & 2) == 0) {
        XQueryValue value2 = this.source.getNext();
        if(value2 == null) {
          this.state = 2;
          this.propertyFlags = 15;
          return value;
        }

        this.buffer = new SplayTree();
        this.buffer.add(value);
        this.buffer.add(value2);

        while((value = this.source.getNext()) != null) {
          this.buffer.add(value);
        }

        this.state = 3;
        return this.buffer.getNext();
      } else {
        if((properties & 1) == 0) {
          this.lastValue = value;
          this.state = 4;
        } else {
          this.state = 5;
        }

        return value;
      }
    case 1:
      value = this.source.getNext();
      if(value == null) {
        this.state = 7;
        this.propertyFlags = 15;
        return null;
      }

      properties = this.source.getProperties();
      if((properties & 1) == 0) {
        if((properties & 2) == 0) {
          if(this.seenValues == null) {
            this.seenValues = new HashSet();
          }

          this.seenValues.clear();
          this.seenValues.add(value);
          this.state = 6;
        } else {
          this.lastValue = value;
          this.state = 4;
        }
      } else {
        this.state = 5;
      }

      return value;
    case 2:
      this.state = 7;
      return null;
    case 3:
      return this.buffer.getNext();
    case 4:
      // Only the previous value is remembered, so this removes duplicates only when equal values
      // arrive next to each other.
      do {
        value = this.source.getNext();
      } while(this.lastValue.equals(value));

      this.lastValue = value;
      return value;
    case 5:
      return this.source.getNext();
    case 6:
      do {
        value = this.source.getNext();
        if(value == null) {
          this.seenValues.clear();
          this.state = 7;
          return null;
        }
      } while(!this.seenValues.add(value));

      return value;
    default:
      throw new MinetraException(MinetraException.INTERNAL_ERROR, "Illegal state " + this.state + " in NodeSetResult");
    }
  }

  @Override
  public long getCount() {
    int r = this.source.getProperties();
    // When the source reports bit 1, its own count is used directly; otherwise the count comes
    // from the base class.
    return (r & 1) == 0?super.getCount():this.source.getCount();
  }

  @Override
  public int getProperties() {
    int r = this.source.getProperties();
    return r | this.propertyFlags;
  }
}
