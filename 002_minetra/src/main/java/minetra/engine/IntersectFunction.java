package minetra.engine;

/**
 * The intersect function of two arguments.
 */
public class IntersectFunction implements FunctionDefinition {

    /**
     * Creates an object that represents the result.
     * @param info source location info
     * @param context query context
     * @param ordered whether a result is ordered
     * @param args arguments to the function
     * @return the intersection of the first and the second argument
     */
    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
        // The result is built lazily by the intersect operator from the two argument expressions.
        ResultSequence res= new NodeSetResult(info, context, ordered,
                new IntersectOperator.IntersectResult(info, context, args[0], args[1]));
        return res;
    }

    /**
     * Only calls with exactly two arguments are accepted.
     */
    public boolean checkNargs(int argc) {
        return (argc==2);
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }

}
