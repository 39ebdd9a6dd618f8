package minetra.engine;

/**
 * Expression for a double literal, typed with the same code as DoubleAtomicValue.
 */
public class DoubleConstant extends Expression {
    private double value;

    public DoubleConstant(SourceInfo info, String v) {
        super(info);
        // The literal is parsed once, when the expression is built; each evaluation reuses the
        // stored double.
        this.value = CollationFactory.parseDouble(v);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 303);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        // Each evaluation wraps the stored double in a new value object.
        return new ConstantValueResult(info, new DoubleAtomicValue(value));
    }
}
