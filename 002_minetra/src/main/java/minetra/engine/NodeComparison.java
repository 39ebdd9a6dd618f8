/*
 * Evaluates a node comparison between two operands to an optional boolean. Each operand is
 * evaluated in ordered mode, and only its first value is used. An empty operand makes the result
 * null, and a non-node value raises XPTY0004. Operator 0 compares by equals, while operators 2 and
 * 3 use the sign of NodeOrder.compare. Any other operator code raises an internal error only when
 * a comparison actually runs.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Node comparison: node identity (0), node before (2) or node after (3).
 */
public class NodeComparison extends BinaryExpression
{
    public NodeComparison(final SourceInfo info, final int op, final Expression left,
            final Expression right)
    {
        super(info, left, right);
        operator = op;
    }

    @Override
    public ResultSequence createResult(final QueryContext context,
            final boolean ordered)
    {
        return new NodeCompResult(context);
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.BOOLEAN;
    }

    /**
     * Returns the operator token type.
     * @param node NodeComparison
     * @return The operator token type for this binary expression.
     */
    public static int getOperator(final NodeComparison node)
    {
        return node.operator;
    }

    /**
     * Operator code chosen at construction; compareNodes handles 0, 2 and 3 only.
     */
    private int operator;

    private class NodeCompResult extends SingleValueIterator
    {
        private ResultSequence leftIter;
        private ResultSequence rightIter;

        public NodeCompResult(final QueryContext context)
        {
            super(NodeComparison.this.info, context);
        }

        private boolean compareNodes(final XQueryValue v1, final XQueryValue v2)
        {
            if (operator == 0)
            {
                return v1.equals(v2);
            }
            int cmp;
            // Operator 2 is true only for a negative cmp, operator 3 only for a positive one; a
            // cmp of 0 makes both false.
            cmp = NodeOrder.compare(v1, v2);
            switch (operator)
            {
                case 2:
                    return cmp < 0;
                case 3:
                    return cmp > 0;
                default:
                    throw new MinetraXQueryInternalException(NodeComparison.this.info,
                            "Unexpected operator type in node comparison "
                                    + operator);
            }
        }

        @Override
        public XQueryValue getValue()
        {
            // The left operand is checked fully before the right is evaluated, so an empty or
            // non-node left never evaluates the right operand.
            leftIter = NodeComparison.this.leftOperand.createResult(context, true);
            XQueryValue v1 = leftIter.getValue();
            // A null first value gives a null result, with no boolean produced.
            if (v1 == null)
            {
                return null;
            }
            if (!v1.isNode())
            {
                throw new MinetraXQueryErrorException(NodeComparison.this.info, "XPTY0004", "simple value \"" + v1.asString()
                        + "(" + v1.getXQueryTypeName() + ")\" "
                        + " in node comparison");
            }
            rightIter = NodeComparison.this.rightOperand.createResult(context, true);
            XQueryValue v2 = rightIter.getValue();
            if (v2 == null)
            {
                return null;
            }
            if (!v2.isNode())
            {
                throw new MinetraXQueryErrorException(NodeComparison.this.info, "XPTY0004", "simple value \"" + v2.asString() + "\" ("
                        + v2.getXQueryTypeName() + ")" + " in node comparison");
            }
            // The boolean from compareNodes is wrapped as the single value of this result.
            return AtomicBooleanValue.valueOf(compareNodes(v1, v2));
        }

        @Override
        public boolean mustBeOptionalBoolean()
        {
            return true;
        }
    }

}
