/*
 * Evaluates an if-then-else expression by turning the condition's result into a boolean and
 * evaluating just one branch with the caller's ordering flag. The static type combines the types
 * of both branches.
 */
package minetra.engine;

public class ConditionalExpr extends Expression {
  private Expression condition;
  private Expression thenExpr, elseExpr;

  public ConditionalExpr(SourceInfo info, Expression condition, Expression thenExpr,
                         Expression elseExpr) {
    super(info);
    this.condition = condition;
    this.thenExpr = thenExpr;
    this.elseExpr = elseExpr;
  }

  @Override
  public ResultSequence createResult(QueryContext context, boolean ordered) {
    // The condition is evaluated unordered because only its boolean value is used.
    ResultSequence conditional = condition.createResult(context, false);
    if (conditional.getBooleanValue()) {
      return thenExpr.createResult(context, ordered);
    }
    else {
      return elseExpr.createResult(context, ordered);
    }
  }

  @Override
  public SequenceType getType() {
    SequenceType thenExp = thenExpr.getType();
    SequenceType elseExp = elseExpr.getType();

    // The result type starts from the then-branch type and is adjusted by the else branch's schema
    // type and cardinality, so it reflects whichever branch runs.
    thenExp = thenExp.coerceTo(elseExp.getSchemaType());
    thenExp = thenExp.intersectCardinality(elseExp.getCardinality());

    return thenExp;
  }
}
