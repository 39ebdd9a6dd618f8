package minetra.engine;

/**
 * Function of one argument that returns its argument unchanged.
 */
public class IdentityFunction extends FunctionBase {
    private static final SequenceType[] signature = {
            SequenceType.ofAtomicType((short) 450)
    };

    /**
     * Exactly one argument is accepted; evaluateArgs relies on this when it reads args[0] without
     * a bounds check.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        return args[0]; // just return the argument
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 450);
    }

    /**
     * The same single-entry signature is returned for any argc, which is consistent only because
     * checkNargs admits one argument.
     */
    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
