/*
 * Expression node that tests whether the string value of its left operand contains the string
 * value of its right operand. It passes its own evaluation context to both operands, evaluates
 * them, and returns a boolean from a plain indexOf search.
 */
package minetra.engine;

public class ContainsExpression extends ContextualExpression {
   public ContextualExpression left;
   public ContextualExpression right;

   public ContainsExpression(ContextualExpression left, ContextualExpression right) throws XPathException {
      this.left = left;
      this.right = right;
   }

   @Override
   public AbstractValue evaluateInternal() throws XPathException {
      // The operands are evaluated through evaluateInternal directly, so they must get this node's
      // context first.
      this.left.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      this.right.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      AbstractValue result1 = this.left.evaluateInternal();
      AbstractValue result2 = this.right.evaluateInternal();
      String string1 = result1.getStringValue();
      String string2 = result2.getStringValue();
      // An empty right string matches at index 0, so the result is then true.
      int i = string1.indexOf(string2);
      return i != -1 ? new BooleanValue(true) : new BooleanValue(false);
   }
}
