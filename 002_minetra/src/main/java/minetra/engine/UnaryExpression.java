/*
 * Base for expressions with one operand, kept in a public, non-final field.
 */
package minetra.engine;

public abstract class UnaryExpression extends Expression {

  public Expression operand;
  
  public UnaryExpression(SourceInfo info, Expression operand) {
    super(info);
    this.operand = operand;
  }
}
