package minetra.engine;

/**
 * Two-argument function that applies a binary operation to its arguments.
 */

public class AddDayTimeToTime extends FunctionBase {
    /**
     * The first argument's type matches the declared result type.
     */
    private static final SequenceType[] signature = {
        SequenceType.ofAtomicType((short) 338), SequenceType.ofAtomicType((short) 346)
    };

    /**
     * Exactly two arguments are accepted, matching the two-entry signature.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue [] args) {
        // The first argument's add does the work, with the second argument as its operand.
        return args[0].add(info, args[1]);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 338);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

}
