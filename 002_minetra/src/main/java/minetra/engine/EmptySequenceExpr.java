/*
 * Expression for the empty sequence: evaluating it yields a ConstantValueResult holding null, and
 * getType reports a fixed atomic sequence type.
 */
package minetra.engine;

public class EmptySequenceExpr extends Expression {
    public EmptySequenceExpr(SourceInfo info) {
        super(info);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 350, (short) 4);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new ConstantValueResult(info, null);
    }
}
