/*
 * Base for expressions with two operand subexpressions, kept in public fields beside the source
 * info handed to the superclass.
 */
package minetra.engine;

public abstract class BinaryExpression extends Expression
{
    public Expression leftOperand;
    public Expression rightOperand;

    public BinaryExpression(SourceInfo info, Expression leftOperand, Expression rightOperand)
    {
        super(info);

        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }
}
