/*
 * Immutable holder for a global variable's binding, its expression and an integer count.
 * XQueryParserBase reads the bindings of an imported module's declarations to copy them into its
 * own scope.
 */
package minetra.engine;

public final class GlobalVariableDecl {
   private final VariableBinding variable;
   private final Expression expression;
   private final int variableCount;

   public GlobalVariableDecl(VariableBinding variable, Expression expr, int variableCount) {
      this.variable = variable;
      this.expression = expr;
      this.variableCount = variableCount;
   }

   public VariableBinding getVariable() {
      return this.variable;
   }

   public Expression getExpression() {
      return this.expression;
   }

   public int getVariableCount() {
      return this.variableCount;
   }
}
