package minetra.engine;

/**
 * Evaluates to true when the left string starts with the right one (XPath starts-with).
 */
public class StartsWith extends ContextualExpression {
   public ContextualExpression left;
   public ContextualExpression right;

   public StartsWith(ContextualExpression left, ContextualExpression right) throws XPathException {
      this.left = left;
      this.right = right;
   }

   @Override
   public AbstractValue evaluateInternal() throws XPathException {
      // Both operands get this expression's context first, so they are evaluated against the same
      // node and position.
      this.left.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      this.right.setContext(this.context, this.contextNode, this.position, this.nodeSet, this.rootNode);
      String string1 = this.left.evaluateInternal().getStringValue();
      String string2 = this.right.evaluateInternal().getStringValue();
      // An empty right string always gives true, as String.startsWith does.
      return new BooleanValue(string1.startsWith(string2));
   }
}
