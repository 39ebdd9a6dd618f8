package minetra.engine;

/**
 * Implements the op:add-dayTimeDuration-to-date operation.
 *
 */
public class AddDayTimeToDate extends FunctionBase {

    /**
     * One static array is shared by every instance and every argc, so callers must not modify it.
     */
    private static final SequenceType[] signature = new SequenceType[]{
        SequenceType.ofAtomicType((short) 339),
        SequenceType.ofAtomicType((short) 346),};

    /**
     * Only two arguments are accepted, and getTypes returns the same signature for any argc.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        // The first argument's add performs the operation, and the signature constrains both
        // argument types.
        return args[0].add(info, args[1]);
    }

    /**
     * The result type code equals the first argument's code.
     */
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 339);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
