/*
 * Wraps an operand expression and passes evaluation straight through. Its result sequence builds
 * the operand's result and forwards every item, count, boolean value and property query to it, and
 * the static type is the operand's.
 */
package minetra.engine;

public class OrderedExpression extends UnaryExpression
{
    public OrderedExpression(SourceInfo info, Expression operand)
    {
        super(info, operand);
    }

    public ResultSequence createResult(QueryContext queryContext, boolean topLevel)
    {
        return new OrderedResult(queryContext);
    }
    
    @Override
    public SequenceType getType()
    {
        return operand.getType();
    }
    
    private class OrderedResult extends ResultSequence
    {
        private ResultSequence inner;
        
        public OrderedResult(QueryContext context)
        {
            super(OrderedExpression.this.info, context);
            // The inner result is always built with topLevel true, whatever the caller passed to
            // createResult.
            inner = operand.createResult(context, true);
        }

        public XQueryValue getNext()
        {
            return inner.getNext();
        }

        public boolean getBooleanValue()
        {
            return inner.getBooleanValue();
        }

        public long getCount()
        {
            return inner.getCount();
        }

        public int getProperties()
        {
            return inner.getProperties();
        }

        public boolean lastValueWasUnassigned()
        {
            return inner.lastValueWasUnassigned();
        }        
    }
}
