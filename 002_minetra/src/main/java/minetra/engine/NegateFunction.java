/*
 * Negates one numeric argument, choosing the result class from the argument's type code so the
 * result keeps the operand's numeric kind.
 */
package minetra.engine;

public class NegateFunction extends FunctionBase {
    private static final SequenceType[] signature = {
        SequenceType
            .ofAtomicType((short) 450)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
        XQueryValue[] args) {
        final short type = args[0].getTypeCode();
        if (type == 303)
            return new DoubleAtomicValue(-args[0].asDouble());
        if (type == 302)
            return new FloatValue(-args[0].asFloat());
        if (type == 304)
            return new DecimalValue(args[0].asDecimal().negate());
        // The integer branch carries the argument's getNodeType() into the new IntegerValue
        // alongside the negated value.
        if (type == 305) {
            short actualType = args[0].getNodeType();
            return new IntegerValue(args[0].asInteger().negate(), actualType);
        }
        // Any other type code falls back to negating the value as a double.
        return new DoubleAtomicValue(-args[0].asDouble());
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 450);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

}
