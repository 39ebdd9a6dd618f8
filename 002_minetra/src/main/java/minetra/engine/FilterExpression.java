/*
 * Filters the items of one operand by a predicate operand and yields them lazily as a
 * ResultSequence. createResult picks one of two strategies. When the predicate binds no value,
 * position or size variable, ConstantPredicateResult evaluates it once and uses the resulting
 * number to pass every item, one positioned item or a leading run of items. Otherwise
 * PredicateResult re-evaluates it for each item in a cloned context holding that item's bindings.
 * If the size is asked for, PredicateResult buffers the rest of the source first.
 */
package minetra.engine;

import java.util.ArrayList;

public class FilterExpression extends BinaryExpression {
  private short type;
  private int valueVar;
  private int positionVar;
  private int sizeVar;

  /**
   * A negative variable id means the predicate does not use that variable, and createResult
   * chooses the strategy by that sign.
   */
  public FilterExpression(SourceInfo info, short predicateType, int valueVarId, int positionVarId, int sizeVarId, Expression primary, Expression secondary) {
    super(info, secondary, primary);
    this.type = predicateType;
    this.valueVar = valueVarId;
    this.positionVar = positionVarId;
    this.sizeVar = sizeVarId;
  }
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    // Any bound variable makes the predicate depend on the current item, so it must be evaluated
    // per item; otherwise it is evaluated once up front.
    if (this.valueVar >= 0 || this.positionVar >= 0 || this.sizeVar >= 0) {
      return new PredicateResult(context, ordered);
    }
    else {
      return new ConstantPredicateResult(context, ordered);
    }
  }

  private class ConstantPredicateResult extends ResultSequence {
    public ConstantPredicateResult(QueryContext context, boolean ordered) {
      super(FilterExpression.this.info, context);
      // The predicate operand (rightOperand) is evaluated once; the item operand (leftOperand) is
      // evaluated only when the predicate value is non-zero, and a positive value forces ordered
      // results because it selects by position.
      predicateResult = FilterExpression.getPrimaryBranch(FilterExpression.this).createResult(context, false);
      value = predicateResult.getPredicateValue(FilterExpression.getPredicateType(FilterExpression.this));
      if (value != 0) {
        branchResult = FilterExpression.getSecondaryBranch(FilterExpression.this).createResult(context, ordered || value > 0);
      }
    }

    public XQueryValue getNext() {
      // For type 0, -1 passes every item, a positive value n returns only the n-th item, and 0
      // returns nothing; e.g. value 3 reads three items and returns the third, or null if the
      // source has only two.
      if (FilterExpression.getPredicateType(FilterExpression.this) == 0) {
        if (value == -1) {
          return branchResult.getNext();
        }
        else if (value > 0) {
          XQueryValue v1 = null;
          for (int i = 0; i < value; i++) {
            v1 = branchResult.getNext();
            if (v1 == null) {
              return v1;
            }
          }
          // Zeroing value makes every later call return null, since only one item is selected.
          value = 0;
          return v1;
        }
        else {
          return null;
        }
      }
      else {
        // For other types a positive value n returns the first n items, counting value down; e.g.
        // value 2 gives two items, then null.
        if (value > 0) {
          XQueryValue v = branchResult.getNext();
          if (v == null) {
            return v;
          }
          value--;
          return v;
        }
        else {
          return null;
        }
      }
    }

    public int getProperties() {
      // In these cases at most one item can still come, so 15 is reported without asking
      // branchResult, which is null whenever value is 0.
      boolean unit = FilterExpression.getPredicateType(FilterExpression.this) == 0 ? value >= 0 : value <= 1;
      return unit ? 15 : branchResult.getProperties();
    }

    private ResultSequence predicateResult;
    private ResultSequence branchResult;
    /**
     * Changes during iteration, so getProperties reflects what is left rather than the initial
     * predicate value.
     */
    public int value;
  }

  public SequenceType getType() {
    return SequenceType.NODE_STAR;
  }

  private class PredicateResult extends ResultSequence {
    public PredicateResult(QueryContext context, boolean ordered) {
      super(FilterExpression.this.info, context);
      // Order is needed when positions are bound or when the predicate may yield a number, which
      // selects by position.
      boolean needOrder = ordered || FilterExpression.this.positionVar != -1;
      if (!needOrder) {
        needOrder = !FilterExpression.getPrimary(FilterExpression.this).getType().isBoolean();
      }
      if (FilterExpression.this.sizeVar >= 0) {
        // A single SizeBinding serves every item, so the sequence is counted at most once.
        sizeBinding = new SizeBinding();
      }
      sourceResult = FilterExpression.getSecondary(FilterExpression.this).createResult(context, needOrder);
      index = 0;
      stored = false;
    }

    private void finish() {
      // Clears the buffer filled by SizeBinding once the sequence is exhausted.
      if (stored) {
        storedValues.clear();
      }
    }

    public XQueryValue getNext() {
      XQueryValue v1;
      boolean skip;
      do {
        if (stored) {
          if (storedIndex < storedValues.size()) {
            v1 = storedValues.get(storedIndex++);
          }
          else {
            v1 = null;
          }
        }
        else {
          v1 = sourceResult.getNext();
        }
        if (v1 == null) {
          finish();
          return null;
        }
        // index is the 1-based position of v1 in the source.
        index++;

        QueryContext pContext;
        if (FilterExpression.this.valueVar >= 0 || FilterExpression.this.positionVar >= 0 || FilterExpression.this.sizeVar >= 0) {
          // Bindings go on a clone so each item's value and position do not leak into the caller's
          // context.
          pContext = context.cloneContext();
        }
        else {
          pContext = context;
        }
        if (FilterExpression.this.valueVar >= 0) {
          valueBinding = new ValueWrapper(v1);
          pContext.setVariable(FilterExpression.this.valueVar, valueBinding);
        }
        if (FilterExpression.this.positionVar >= 0) {
          positionBinding = new PositionVar(index);
          pContext.setVariable(FilterExpression.this.positionVar, positionBinding);
        }
        if (FilterExpression.this.sizeVar >= 0) {
          pContext.setVariable(FilterExpression.this.sizeVar, sizeBinding);
        }
        predicateResult = FilterExpression.getPrimaryPredicate(FilterExpression.this).createResult(pContext, false);
        int v2 = predicateResult.getPredicateValue(FilterExpression.getPredicateType(FilterExpression.this));
        // Type 0 keeps an item when the predicate is -1 or equals its position; other types keep
        // it while its position is at most the value, e.g. value 2 skips the item at index 3.
        if (FilterExpression.getPredicateType(FilterExpression.this) == 0) {
          skip = v2 != -1 && v2 != index;
        }
        else {
          skip = v2 < index;
        }
      } while (skip);
      return v1;
    }

    public int getProperties() {
      return sourceResult.getProperties();
    }

    private ResultSequence sourceResult;
    private ValueWrapper valueBinding;
    private PositionVar positionBinding;
    private SizeBinding sizeBinding;
    private int index;
    private boolean stored;
    private ArrayList<XQueryValue> storedValues;
    private ResultSequence predicateResult;
    private int storedIndex;
    // counts the sequence by buffering the remaining items on first use
    private final class SizeBinding extends AbstractValueNode {
      private void store() {
        if (storedValues == null) {
          storedValues = new ArrayList<XQueryValue>();
        }
        storedValues.clear();
        // Items already taken from sourceResult are gone from it, so counting starts at index;
        // e.g. index 2 with 3 remaining items gives size 5.
        int n = index;
        while (true) {
          XQueryValue value = sourceResult.getNext();
          if (value == null) {
            break;
          }

          storedValues.add(value);
          n++;
        }
        sizeValue = new IntegerValue(n);
        // From here getNext reads the buffer instead of the drained sourceResult.
        storedIndex = 0;
        stored = true;
      }
      public XQueryValue getValue() {
        if (!stored) {
          store();
        }
        return sizeValue;
      }

      private XQueryValue sizeValue;
    }
  }

  public static SourceInfo getSourceInfo(FilterExpression expression) {
    return expression.info;
  }

  public static int getPositionVar(FilterExpression expression) {
    return expression.positionVar;
  }

  /**
   * getPrimary, getPrimaryPredicate and getPrimaryBranch all return rightOperand; getSecondary and
   * getSecondaryBranch return leftOperand.
   */
  public static Expression getPrimary(FilterExpression expression) {
    return expression.rightOperand;
  }

  public static int getSizeVar(FilterExpression expression) {
    return expression.sizeVar;
  }

  public static Expression getSecondary(FilterExpression expression) {
    return expression.leftOperand;
  }

  public static int getValueVar(FilterExpression expression) {
    return expression.valueVar;
  }

  public static Expression getPrimaryPredicate(FilterExpression expression) {
    return expression.rightOperand;
  }

  public static short getPredicateType(FilterExpression expression) {
    return expression.type;
  }

  public static SourceInfo getInfoOwner(FilterExpression expression) {
    return expression.info;
  }

  public static Expression getPrimaryBranch(FilterExpression expression) {
    return expression.rightOperand;
  }

  public static Expression getSecondaryBranch(FilterExpression expression) {
    return expression.leftOperand;
  }
}
