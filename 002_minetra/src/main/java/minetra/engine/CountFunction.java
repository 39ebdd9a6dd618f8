package minetra.engine;

public class CountFunction implements FunctionDefinition {

    @Override
    public ResultSequence createResult(SourceInfo si, QueryContext context, boolean toBeUpdated, Expression[] args) {
        // The argument is evaluated as a whole and only its item count is used.
        final ResultSequence seq = args[0].createResult(context, false);
        final long count = seq.getCount();
        return new ConstantValueResult(si, new IntegerValue(count));
    }

    /**
     * Tests if the number of arguments is accepted by the function.
     *
     * @param argc
     *            The number of arguments at the function call.
     * @return True if the number of args is accepted, false otherwise.
     */
    @Override
    public boolean checkNargs(int argc) {
        // Takes exactly one argument; createResult reads args[0] only.
        return argc == 1;
    }

    /**
     * Returns the type of the value returned by the function.
     *
     * @return The type of the value returned.
     */
    @Override
    public SequenceType getType() {
        // The result type is atomic type 305, which is the type of the IntegerValue returned.
        return SequenceType.ofAtomicType((short) 305);
    }

    /**
     * Tells if the function has side effects or not.
     *
     * @return True if the function has side effects, false otherwise.
     */
    @Override
    public boolean isUpdating() {
        return false;
    }
}
