/*
 * A function definition that accepts exactly two arguments, is not updating and declares item()*
 * as its result type. It builds its result as a SequenceExpression.SequenceResult over the
 * arguments, passing through the ordered flag.
 */
package minetra.engine;

/*
 * SequenceFunction
 * Builds a sequence result over its two arguments.
 */
public class SequenceFunction implements FunctionDefinition
{

    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args)
    {
        ResultSequence res = new SequenceExpression.SequenceResult(info, context, ordered, args);
        return res;
    }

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

}
