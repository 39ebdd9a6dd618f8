package minetra.engine;

public class IfAbsentFunction extends TypedFunction {
    /**
     * Declared argument types: a node sequence first, then an atomic default.
     */
    private static final SequenceType[] argTypes = { 
        SequenceType
            .ofNodeType((short) 502, (short) 3),
        SequenceType
            .ofAtomicType((short) 348), };

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        // The declared result type is any sequence of items, because either branch may be
        // returned.
        return SequenceType.ITEM_STAR;
    }

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        // An empty first argument yields the second argument unchanged; otherwise the first value
        // is atomised.
        XQueryValue value = args[0].getValue();
        return value == null ? args[1]
            : new ConstantValueResult(info, value).atomize();
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        // The same two-entry array is returned for any argc, which holds only because checkNargs
        // accepts exactly two arguments.
        return argTypes;
    }
}
