/*
 * Expression node that holds literal text in a public field; each createResult wraps the current
 * text in a new constant string value carrying the same type code that getType returns.
 */
package minetra.engine;

public class StringLiteral extends Expression {

    public String value;

    public StringLiteral(final SourceInfo info, final String text) {
        super(info);
        value = text;
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 400);
    }

    @Override
    public ResultSequence createResult(final QueryContext context, final boolean ordered) {
        return new ConstantValueResult(info, new StringValue(value, (short) 400));
    }
}
