/*
 * Two-argument function that adds its second argument to its first through the first value's add
 * method, using one fixed signature and giving a result typed with the first parameter's type
 * code.
 */
package minetra.engine;

public class AddYearMonthToDate extends FunctionBase {
    private static final SequenceType[] signature = new SequenceType[]{SequenceType.ofAtomicType((short)339), SequenceType.ofAtomicType((short)345)};

    public boolean checkNargs(int nargs) {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext ctx, XQueryValue[] argv) {
        return argv[0].add(info, argv[1]);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short)339);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
