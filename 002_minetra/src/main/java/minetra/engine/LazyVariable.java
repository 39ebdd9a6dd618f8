/*
 * Evaluates a global variable declaration on first use and memoises its items. getItem and
 * getProperties both call ensureEvaluated, which builds the result sequence once. getItem then
 * pulls items from that sequence only as far as requested and caches them by index.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;

public class LazyVariable {

  public LazyVariable(GlobalVariableDecl varBind, QueryContext context) {
    this.variableDefinition = varBind;
    this.context = context;
  }

  private void ensureEvaluated() {
    if (resultIterator == null) {
      // evaluating is set before createResult, so this fires only if building the result re-enters
      // ensureEvaluated for the same variable.
      if (evaluating) {
        throw new MinetraXQueryErrorException(null, "XQST0054", "It is a static error if a variable depends on itself."); //$NON-NLS-1$
      }
      evaluating = true;
      Expression expr = variableDefinition.getExpression();
      // The expression runs in a cloned context with fresh variable slots sized by the
      // declaration's variable count.
      QueryContext newContext = context.forExpression(null, variableDefinition.getVariableCount(), expr.getInfo(), variableDefinition.getVariable().getName());

      resultIterator = expr.createResult(newContext, true);
      cachedValues = new ArrayList<XQueryValue>();
    }
  }

  public XQueryValue getItem(int index) {
    ensureEvaluated();
    XQueryValue value;

    // A miss pulls just one item and appends it. Once getNext yields null, exhausted stops later
    // misses from touching the sequence.
    if (index < cachedValues.size()) {
      value = cachedValues.get(index);
    }
    else if (exhausted) {
      value = null;
    }
    else {
      value = resultIterator.getNext();
      if (value == null) {
        exhausted = true;
      }
      else {
        cachedValues.add(value);
      }
    }
    return value;
  }

  public int getProperties() {
    ensureEvaluated();
    return resultIterator.getProperties();
  }

  private final GlobalVariableDecl variableDefinition;
  private final QueryContext context;
  private ResultSequence resultIterator;
  private ArrayList<XQueryValue> cachedValues;
  private boolean exhausted, evaluating;
}
