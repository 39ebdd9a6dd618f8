/*
 * Gives the length of its single argument in Unicode code points, so a surrogate pair counts as 1.
 * A null argument gives 0. For example, "a" followed by one supplementary character has length() 3
 * but gives 2.
 */
package minetra.engine;

public class StringLengthFunction extends FunctionBase {
    private static final SequenceType[] signature = { SequenceType.ofAtomicType(
            (short) 318, (short) 3) };

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
            XQueryValue[] args) {
        if (args[0] == null) {
            return new IntegerValue(0L);
        }
        String value = args[0].asString();
        // codePointCount is used instead of length so that supplementary characters stored as two
        // chars count as one character.
        int result = value.codePointCount(0, value.length());
        return new IntegerValue(result);
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 305);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
