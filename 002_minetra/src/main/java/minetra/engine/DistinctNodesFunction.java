/*
 * Implements a one-argument function that passes along the values of its argument's result
 * sequence and drops any value equal to one it has already returned. The result is lazy. Each
 * getNext pulls from the argument's sequence until it reaches a value not seen before, and the set
 * of seen values is cleared once the argument runs out.
 */
package minetra.engine;

import java.util.HashSet;

public class DistinctNodesFunction implements FunctionDefinition
{
    private static class DistinctNodesResult extends ResultSequence
    {
        /**
         * Relies on the equals and hashCode of XQueryValue. For a source yielding a, b, a, c the
         * result is a, b, c, so first occurrences are kept in source order.
         */
        private HashSet<XQueryValue> seenValues = new HashSet<XQueryValue>();

        private ResultSequence source;

        public DistinctNodesResult(SourceInfo info, QueryContext context,
                boolean ordered, Expression[] args)
        {
            super(info, context);
            source = args[0].createResult(context, ordered);
        }

        private void finish()
        {
            seenValues.clear();
        }

        @Override
        public XQueryValue getNext()
        {
            XQueryValue value;
            do
            {
                value = source.getNext();
                if (value == null)
                {
                    finish();
                    return null;
                }
            }
            while (!seenValues.add(value));

            return value;
        }

        @Override
        public int getProperties()
        {
            // The source's property bits carry over, and the bit with value 1 is always set as
            // well.
            return source.getProperties() | 1;
        }
    }

    @Override
    public ResultSequence createResult(SourceInfo info, QueryContext context,
            boolean ordered, Expression[] args)
    {
        ResultSequence res = new DistinctNodesResult(info, context, ordered, args);
        return res;
    }

    public boolean checkNargs(int argc)
    {
        // Exactly one argument, the sequence to deduplicate, which the constructor reads from
        // args[0].
        return argc == 1;
    }

    public SequenceType getType()
    {
        return SequenceType.NODE_STAR;
    }

    public boolean isUpdating()
    {
        return false;
    }
}
