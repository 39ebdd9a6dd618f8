/*
 * Evaluates whether the operand's result sequence fits the stored SequenceType, and always yields
 * a boolean. getBooleanValue pulls items lazily from the operand and stops at the first one that
 * settles the answer.
 */
package minetra.engine;

public class InstanceOfExpr extends UnaryExpression {

    public InstanceOfExpr(SourceInfo info, SequenceType t, Expression operand) {
        super(info, operand);
        this.type = t;
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean resultMustBeOrdered) {
        return new InstanceOfResult(context, resultMustBeOrdered);
    }

    private final SequenceType type;

    static public SequenceType getSequenceType(InstanceOfExpr e) {
        return e.type;
    }

    private class InstanceOfResult extends ResultBase {

        private final ResultSequence inputResult;

        public InstanceOfResult(QueryContext context, boolean ordered) {
            super(InstanceOfExpr.this.info, context);
            this.inputResult = InstanceOfExpr.this.operand.createResult(context, ordered);
        }

        @Override
        public boolean getBooleanValue() {
            XQueryValue val = inputResult.getNext();
            if(val==null) {
                // An empty input is true only when the type allows an empty sequence.
                return getSequenceType(InstanceOfExpr.this).allowsEmpty();
            }
            // With cardinality code 4, any non-empty input fails straight away.
            if(getSequenceType(InstanceOfExpr.this).getCardinality()==4) {
                return false;
            } else {
                while(val!=null) {
                    if(!getSequenceType(InstanceOfExpr.this).matches(val))
                        return false;
                    val=inputResult.getNext();
                    // A second item fails when the type does not allow many, so a single-item type
                    // accepts exactly one matching item.
                    if(val!=null && !getSequenceType(InstanceOfExpr.this).allowsMany())
                        return false;
                }
                return true;
            }
        }
    }
}
