/*
 * Two-argument query function whose result is a RangeExpression.ToSequenceResult built from the
 * two argument expressions as given; it is not an updating function.
 */
package minetra.engine;

public class ToSequenceFunction implements FunctionDefinition
{

    @Override
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args)
    {
        return new RangeExpression.ToSequenceResult(info, context, args[0], args[1]);
    }

    @Override
    public boolean checkNargs(int argc)
    {
        return argc == 2;
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 305, (short) 2);
    }

    @Override
    public boolean isUpdating()
    {
        return false;
    }

}
