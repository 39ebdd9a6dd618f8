package minetra.engine;

/**
 * fn:default-collation(): the URI of the query's default collation.
 */
public class DefaultCollationFunction extends FunctionBase {
    /**
     * Empty because the function takes no arguments; checkNargs accepts only zero, and getTypes
     * returns this same array for any argc.
     */
    private static final SequenceType[] signature = new SequenceType[]{};

    public boolean checkNargs(int nargs) {
        return nargs == 0;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        return new StringValue(context.getBaseContext().getDefaultCollationUri());
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
