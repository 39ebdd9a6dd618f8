/*
 * Built-in two-argument function that subtracts its second atomic argument from its first, leaving
 * the arithmetic and its type rules to XQueryValue.subtract.
 */
package minetra.engine;

/**
 * Function applying subtract to its two arguments.
 */
public
class SubtractDayTimeFromDateTime extends FunctionBase {

    /**
     * signature.
     */
    private static final SequenceType[] signature = {
        SequenceType.ofAtomicType((short) 337),
        SequenceType.ofAtomicType((short) 346),
    };

    /**
     * {@inheritDoc}
     */
    public
    boolean checkNargs(final int nargs) {
        return nargs == 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public
    XQueryValue evaluateArgs(final SourceInfo info,
                             final QueryContext context,
                             final XQueryValue[] args) {
        return args[0].subtract(info, args[1]);
    }

    /**
     * {@inheritDoc}
     */
    public
    SequenceType getType() {
        return SequenceType.ofAtomicType((short) 337);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public
    SequenceType[] getTypes(final int argc) {
        // The same signature array is returned for every argc, since checkNargs already restricts
        // calls to two arguments.
        return signature;
    }
}
