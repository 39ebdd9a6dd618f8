/*
 * Wraps one operand and passes its result sequence through assertType against the declared type,
 * with message "treat as failed" and code XPDY0050; getType reports that type.
 */
package minetra.engine;

public class TreatExpression extends UnaryExpression {
    private final SequenceType type;

    public TreatExpression(SourceInfo info, SequenceType type, Expression e1) {
        super(info, e1);
        this.type=type;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean expectOrdered) {
        return operand.createResult(context, expectOrdered).assertType(info, "treat as failed", new Object[0], type, false, "XPDY0050");
    }

    @Override
    public SequenceType getType() { return type; }
}
