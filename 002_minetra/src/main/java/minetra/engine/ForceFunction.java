package minetra.engine;

import java.util.ArrayList;

/**
 * <p>
 * This function forces a result list into another result list.
 */
public class ForceFunction implements FunctionDefinition
{

    public ForceFunction()
    {
        super();
    }

    /**
     * @see minetra.engine.FunctionDefinition#createResult(minetra.engine.SourceInfo,
     *      minetra.engine.QueryContext, boolean,
     *      minetra.engine.Expression[])
     */
    public ResultSequence createResult(SourceInfo info, QueryContext context,
        boolean ordered, Expression[] args)
    {
        // The whole argument sequence is evaluated here, when the result is created, not as items
        // are read.
        ResultSequence res = new MinetraForceResult(info, context, ordered, args);
        return res;
    }

    /**
     * @see minetra.engine.FunctionDefinition#checkNargs(int)
     */
    public boolean checkNargs(int argc)
    {
        // Exactly one argument, which the result relies on when it reads args[0].
        return argc == 1;
    }

    /**
     * @see minetra.engine.FunctionDefinition#isUpdating()
     */
    public boolean isUpdating()
    {
        return false;
    }

    /**
     * 
     * <p>
     * Result class for forcing a query result.
     */
    private static class MinetraForceResult extends ResultSequence
    {
        /** The result being forced */
        private ResultSequence source;

        /** The complete list of results */
        private ArrayList<XQueryValue> results;

        /** The current index in the result list */
        private int index;

        public MinetraForceResult(SourceInfo info,
            QueryContext context, boolean ordered, Expression[] args)
        {
            super(info, context);
            // The source is drained to its end immediately. Each item is computed once and kept in
            // order.
            source = args[0].createResult(context, ordered);
            if (results == null)
            {
                results = new ArrayList<XQueryValue>();
            }
            results.clear();
            XQueryValue value;
            // A null from the source marks the end of the sequence.
            while ((value = source.getNext()) != null)
            {
                results.add(value);
            }
            index = 0;
        }

        /**
         * @see minetra.engine.ResultSequence#getNext()
         */
        public XQueryValue getNext()
        {
            // Past the end, every further call returns null. There is no rewind.
            if (index < results.size())
            {
                return results.get(index++);
            }
            return null;
        }

        /**
         * @see minetra.engine.ResultSequence#getProperties()
         */
        public int getProperties()
        {
            // The items and their order are unchanged, so the source's properties still hold.
            return source.getProperties();
        }
    }

    /**
     * @see minetra.engine.FunctionDefinition#getType()
     */
    public SequenceType getType()
    {
        // Any number of items of any type, like the forced argument.
        return SequenceType.ITEM_STAR;
    }

}
