package minetra.engine;

/**
 * Evaluates to true when the right string occurs in the left one.
 */
public class ContainsExpression extends Function {
   public Function left;
   public Function right;

   public ContainsExpression(Function left, Function right) throws EvaluationException {
      this.left = left;
      this.right = right;
   }

   @Override
   public AtomicValue evaluateInternal() throws EvaluationException {
      // Both operands get this expression's context before evaluation, since they hold their own
      // context fields.
      this.left.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      this.right.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      AtomicValue result1 = this.left.evaluateInternal();
      AtomicValue result2 = this.right.evaluateInternal();
      String string1 = result1.getStringValue();
      String string2 = result2.getStringValue();
      // An empty right string gives index 0, so the result is true.
      int i = string1.indexOf(string2);
      return i != -1 ? new BooleanValue(true) : new BooleanValue(false);
   }
}
