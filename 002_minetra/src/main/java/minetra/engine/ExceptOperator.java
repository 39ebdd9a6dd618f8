package minetra.engine;

import java.util.HashSet;

/**
 * Yields the items of the left operand that have no equal value in the right operand.
 */
public class ExceptOperator extends BinaryExpression
{
    @Override
    public SequenceType getType()
    {
        // The static type is ITEM_STAR whatever the operand types are.
        return SequenceType.ITEM_STAR;
    }

    public ExceptOperator(SourceInfo info, Expression e1, Expression e2)
    {
        super(info, e1, e2);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered)
    {
        // The operands are evaluated unordered; only the NodeSetResult wrapper gets the caller's
        // ordering.
        return new NodeSetResult(info, context, ordered, new ExceptResult(
                info, context, leftOperand, rightOperand));
    }

    public static class ExceptResult extends ResultSequence
    {
        private final ResultSequence leftResult;

        private final ResultSequence rightResult;

        /**
         * Membership depends on equals and hashCode of XQueryValue, so "equal value" means
         * whatever those define.
         */
        private final HashSet<XQueryValue> rightValues;

        private final Expression leftOperand;

        private final Expression rightOperand;

        public ExceptResult(SourceInfo info, QueryContext context,
                Expression e1, Expression e2)
        {
            super(info, context);
            leftOperand = e1;
            rightOperand = e2;

            // The whole right operand is drained into a set here, so construction costs a full
            // pass over it before the first item is returned.
            leftResult = leftOperand.createResult(context, false);
            rightResult = rightOperand.createResult(context, false);

            rightValues = new HashSet<XQueryValue>();
            XQueryValue value;
            while ((value = rightResult.getNext()) != null)
            {
                rightValues.add(value);
            }
        }

        @Override
        public XQueryValue getNext()
        {
            XQueryValue value;
            do
            {
                // Left items with an equal value in the right set are skipped. The set is cleared
                // at the end, and left order is kept.
                value = leftResult.getNext();
                if (value == null)
                {
                    // Clearing drops the right operand's values once the left side is exhausted.
                    rightValues.clear();
                    return value;
                }
            }
            while (rightValues.contains(value));

            // A left item is dropped only when an equal value is in the right set. Repeated left
            // items with no match are each returned.
            return value;
        }

        @Override
        public int getProperties()
        {
            // The output is a subset of the left side in left order, so its properties are reused.
            return leftResult.getProperties();
        }
    } // class ExceptResult

}
