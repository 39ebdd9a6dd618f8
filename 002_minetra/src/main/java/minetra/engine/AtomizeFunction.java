/*
 * Built-in function taking exactly one argument: it evaluates that argument with the caller's
 * context and ordering, returns the atomized result, and never performs updates.
 */
package minetra.engine;

/**
 * Atomizer function.
 */
public class AtomizeFunction implements FunctionDefinition
{
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression args[])
    {
        ResultSequence res = (args[0].createResult(context, ordered)).atomize();
        return res;
    }

    public boolean checkNargs(int argc)
    {
        return argc == 1;
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 348, (short) 1);
    }

    public boolean isUpdating()
    {
        return false;
    }
}
