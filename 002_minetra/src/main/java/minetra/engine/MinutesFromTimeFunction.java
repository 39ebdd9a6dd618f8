/*
 * A built-in function that takes exactly one argument, reads it as a time value and returns the
 * minute of that time as an integer value.
 */
package minetra.engine;

public class MinutesFromTimeFunction extends BuiltInFunction {
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        TimeValue v = args[0].getTimeValue();
        return new IntegerValue(v.getMinute());
    }

    private static final SequenceType[] signature = {
        SequenceType.ofAtomicType((short) 338, (short) 3)
    };

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
