/*
 * Evaluates to the final item of its operand's sequence, typed as exactly one item.
 */
package minetra.engine;

public class LastPredicateExpression extends UnaryExpression {
    
    public LastPredicateExpression(SourceInfo info, Expression predicate) { 
        super(info, predicate); 
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new LastPredicateResult(info, context);
    }
    
    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_ONE;
    }
    
    private class LastPredicateResult extends SingleValueIterator {
     
        public LastPredicateResult(SourceInfo info, QueryContext context) {
            super(info, context);
        }
        
        private ResultSequence lastPredicate;
        
        @Override
        public XQueryValue getValue() {
            // Each call builds a fresh result of the operand with ordered set to true and takes
            // its last value.
            lastPredicate = operand.createResult(context, true);            
            return lastPredicate.getLastValue(); 
        }
        
    }

    /**
     * Exposes the operand to static callers outside the instance.
     */
    public static Expression predicateOf(LastPredicateExpression predicate) {
        return predicate.operand;
    }
    
}
