/*
 * Backs op:subtract-times with exactly two arguments of type code 338, delegating to the first
 * argument's subtract. The declared result code 346 is the one the dayTimeDuration comparisons
 * use.
 */
package minetra.engine;

/**
 * Implements the op:subtract-times operation.
 *
 */
public class SubtractTimes extends FunctionBase {

    private static final SequenceType[] signature = new SequenceType[]{
        SequenceType.ofAtomicType((short) 338),
        SequenceType.ofAtomicType((short) 338)
    };

    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        return args[0].subtract(info, args[1]);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 346);
    }

    /**
     * Returns the shared signature array whatever argc is, since checkNargs limits calls to two
     * arguments.
     */
    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

}
