package minetra.engine;

public class StringEqualsFunction extends FunctionBase {
    /**
     * Arguments.
     */
    private static final SequenceType[] signature = {
        SequenceType.ofAtomicType((short) 318, (short) 3),
        SequenceType.ofAtomicType((short) 318, (short) 3)
    };

    /**
     * Evaluate the function.
     *
     * @param A
     *            The input arguments, as evaluated values.
     * @param qc
     *            The current query context
     * @return the resulting value
     */
    @Override
    public XQueryValue evaluateArgs(SourceInfo S, QueryContext qc, XQueryValue A[]) {
        // A null argument gives a null result instead of false.
        if (A[0] == null)
            return null;
        if (A[1] == null)
            return null;

        // get the string value for the arguments
        String sA = A[0].asString();
        String sB = A[1].asString();

        // return a boolean value.
        boolean result = sA.equals(sB);
        // The comparison is exact and case-sensitive, through String.equals, with no collation
        // applied.
        return AtomicBooleanValue.valueOf(result);
    }

    public boolean checkNargs(int nargs) {
        // Exactly two arguments are accepted.
        return nargs == 2;
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 301);
    }

    @Override
    public SequenceType[] getTypes(int nargs) {
        // The same shared array is returned for every argument count.
        return signature;

    }

}
