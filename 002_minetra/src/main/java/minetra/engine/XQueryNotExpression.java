/*
 * Negates its operand's boolean value; the result type is always boolean and the work happens in
 * NotResult.
 */
package minetra.engine;

/** A XQueryNotExpression is the boolean negation of its operand. */

public class XQueryNotExpression extends UnaryExpression
{
    public XQueryNotExpression(SourceInfo info, Expression e1)
    {
        super(info, e1);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean sorted)
    {
        return new NotResult(context);
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.BOOLEAN;
    }

    private class NotResult extends ResultBase
    {
        private ResultSequence value;

        public NotResult(QueryContext context)
        {
            super(XQueryNotExpression.this.info, context);
        }

        @Override
        public boolean getBooleanValue()
        {
            // A new unsorted operand result is made on each call, so each call evaluates the
            // operand again; the value field only holds the latest one.
            value = operand.createResult(context, false);
            boolean b = !value.getBooleanValue();
            return b;
        }
    }
}
