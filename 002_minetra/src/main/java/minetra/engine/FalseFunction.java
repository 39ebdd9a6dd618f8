/*
 * Zero-argument function that always returns the atomic boolean false. Its result type is built
 * from atomic code 301, and it takes no parameters.
 */
package minetra.engine;

public class FalseFunction extends FunctionBase {
    private static final SequenceType[] signature = {};

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 301);
    }

    public boolean checkNargs(int nargs) {
        return nargs == 0;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
            XQueryValue[] args) {
        return AtomicBooleanValue.valueOf(false);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
