package minetra.engine;

/**
 * Subtracts the second date from the first; operand order is fixed by the signature.
 */
public class SubtractDates extends FunctionBase {

    private static final SequenceType[] signature = {
            SequenceType.ofAtomicType((short) 339),
            SequenceType.ofAtomicType((short) 339) };

    /**
     * Accepts exactly two arguments, matching the two-entry signature.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
            XQueryValue[] args) {
        // Both arguments must evaluate to date values. The result is the first minus the second.
        DateValue first = args[0].getDateValue();
        DateValue second = args[1].getDateValue();
        return first.subtract(info, second);
    }

    public SequenceType getType() {
        // Result type code matches SubtractDateTimes, as both yield a duration.
        return SequenceType.ofAtomicType((short) 346);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

}
