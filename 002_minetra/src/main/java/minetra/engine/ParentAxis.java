package minetra.engine;

public class ParentAxis extends UnaryExpression {
    public ParentAxis(SourceInfo info, Expression e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new ParentAxisResult(info, context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.NODE_ONE;
    }

    // accessor for the operand, used by the inner result class
    public static Expression getOperand(ParentAxis axis) {
        return axis.operand;
    }

    private class ParentAxisResult extends SingleValueIterator {
        private ResultSequence operandResult;

        public ParentAxisResult(SourceInfo info, QueryContext context) {
            super(info, context);
        }

        /**
         * Re-creates the ordered operand result on every call. Returns the parent of its first value,
         * or null when the operand is empty.
         */
        @Override
        public XQueryValue getValue() {
            this.operandResult = getOperand(ParentAxis.this).createResult(
                    this.context, true);
            XQueryValue value = this.operandResult.getValue();
            if (value == null) {
                return null;
            }
            return value.parentNode();
        }
    }
}
