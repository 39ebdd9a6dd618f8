/*
 * Two-argument function that evaluates by calling divide on its first value with the second,
 * declaring atomic type codes 345 and 303 for the arguments and 345 for the result.
 */
package minetra.engine;

public class DivideYearMonthDuration extends FunctionBase {

    /**
     * The same array is returned for every argc; checkNargs admits only 2.
     */
    private static final SequenceType[] signature = { SequenceType.ofAtomicType((short) 345),
            SequenceType.ofAtomicType((short) 303) };

    public boolean checkNargs(int argc) {
        return (argc == 2);
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        return args[0].divide(info, args[1]);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 345);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
