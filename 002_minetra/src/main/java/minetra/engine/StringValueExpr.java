/*
 * Literal expression whose static type uses atomic type code 304 and whose result, built on each
 * evaluation, is one DecimalValue made from the stored string.
 */
package minetra.engine;

/**
 * Literal value
 */
public class StringValueExpr extends Expression {
	public StringValueExpr(SourceInfo info, String v) {
		super(info);
		this.value = v;
	}

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 304);
    }

	@Override
	public ResultSequence createResult(QueryContext c, boolean newCopiesNeeded)
    {
		return new ConstantValueResult(info, new DecimalValue(value));
	}

	private String value;
}
