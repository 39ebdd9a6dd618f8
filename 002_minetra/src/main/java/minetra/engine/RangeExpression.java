/*
 * Range expression whose operands are each evaluated once, checked against a fixed sequence type
 * and read as ints. ToSequenceResult then hands out every int from the start to the end inclusive.
 */
package minetra.engine;

public class RangeExpression extends BinaryExpression {
    public RangeExpression(SourceInfo info, Expression e1, Expression e2) {
        super(info, e1, e2);
    }

    @Override
    public ResultSequence createResult(QueryContext ctx, boolean wantsSortedNoDuplicates) {
        return new ToSequenceResult(this.info, ctx, this.leftOperand, this.rightOperand);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short)305, (short)1);
    }

    public static class ToSequenceResult extends ResultSequence {
        private ResultSequence leftIter;
        private ResultSequence rightIter;
        private int start;
        private int end;

        public ToSequenceResult(SourceInfo info, QueryContext ctx, Expression expr1, Expression expr2) {
            super(info, ctx);
            // Only the first value of each checked operand is read, via getValue.
            this.leftIter = expr1.createResult(ctx, false).assertType(info, "left hand value in 'to' expression", SequenceType.ofAtomicType((short)305, (short)3), true);
            this.rightIter = expr2.createResult(ctx, false).assertType(info, "right hand value in 'to' expression", SequenceType.ofAtomicType((short)305, (short)3), true);
            XQueryValue v1 = this.leftIter.getValue();
            XQueryValue v2 = this.rightIter.getValue();
            // An empty operand makes the range empty by setting start to 1 and end to 0, which
            // getNext treats as exhausted.
            if (v1 != null && v2 != null) {
                this.start = v1.asInt();
                this.end = v2.asInt();
            } else {
                this.start = 1;
                this.end = 0;
            }

        }

        @Override
        public XQueryValue getNext() {
            // start doubles as the cursor: 2 to 4 yields 2, 3 and 4 and then null, while 5 to 3
            // yields nothing.
            if (this.start > this.end) {
                return null;
            } else {
                int retval = this.start++;
                return new IntegerValue(retval);
            }
        }

        @Override
        public int getProperties() {
            return 7;
        }
    }
}
