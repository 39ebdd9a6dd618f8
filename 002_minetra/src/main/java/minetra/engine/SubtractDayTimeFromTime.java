package minetra.engine;

/**
 * Time minus a dayTime duration; the result keeps the time type.
 */
public class SubtractDayTimeFromTime extends FunctionBase {

    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue args[]) {
        // Takes exactly two arguments and returns the first value's subtract applied to the
        // second.
        return args[0].subtract(info, args[1]);
    }

    public SequenceType getType() {
        // Same type code as the first signature entry.
        return SequenceType.ofAtomicType((short) 338);
    }

    private static final SequenceType[] signature = {
        SequenceType.ofAtomicType((short) 338),
        SequenceType.ofAtomicType((short) 346),
    };

    @Override
    public SequenceType[] getTypes(int argc) {
        // The same two-entry signature is returned whatever argc is.
        return signature;
    }
}
