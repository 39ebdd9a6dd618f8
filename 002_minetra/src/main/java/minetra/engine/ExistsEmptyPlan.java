/*
 * Boolean query expression that evaluates its operand and tests whether the operand has a value;
 * matchEmpty decides whether having no value or having one yields true.
 */
package minetra.engine;

public class ExistsEmptyPlan extends UnaryExpression {
    
    private boolean matchEmpty;
    
    public ExistsEmptyPlan(SourceInfo info, Expression operand, boolean matchEmpty) {
        super(info, operand);
        this.matchEmpty = matchEmpty;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new ExistsEmptyResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN;
    }

    
    public static boolean matchEmpty(ExistsEmptyPlan plan) {
        return plan.matchEmpty;
    }

    private class ExistsEmptyResult extends ResultBase {
        private ResultSequence child;
        
        public ExistsEmptyResult(QueryContext context) {
            super(ExistsEmptyPlan.this.info, context);
        }

        @Override
        public boolean getBooleanValue() {
            child = operand.createResult(context, false);
            XQueryValue value = child.getValue();
            return (value == null) == matchEmpty(ExistsEmptyPlan.this);
        }
    }
    
}
