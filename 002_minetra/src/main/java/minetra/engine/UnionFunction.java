/*
 * Two-argument union function: it accepts only argc 2, types its result as any sequence of items,
 * is not updating, and builds a UnionResult over both argument expressions.
 */
package minetra.engine;

public class UnionFunction implements FunctionDefinition
{
    // Implement FunctionDefinition interface

    public boolean checkNargs(int argc)
    {
        return argc == 2;
    }

    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating()
    {
        return false;
    }

    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean sorted, Expression[] args)
    {
        ResultSequence res = new UnionExpression.UnionResult(info, context, sorted, args[0], args[1]);
        return res;
    }
}
