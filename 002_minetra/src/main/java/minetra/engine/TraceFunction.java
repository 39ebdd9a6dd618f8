/*
 * Implements a two-argument function that returns its first argument's items unchanged and prints
 * each one as it is pulled. callTyped reads the single value of the second argument as a label.
 * The wrapping TraceResult then prints the source info and that label, a colon and the item's
 * string form for every non-null item.
 */
package minetra.engine;

/**
 * This function is meant for debugging. It prints to stdout each item that is being 
 * returned by the underlying result sequence.
 */
public class TraceFunction extends TypedFunction
{
    /**
     * Argument types in order: any sequence of items to trace, then exactly one atomic label.
     * getTypes returns this array for every argc.
     */
    private final SequenceType[] signature =
    {
        SequenceType.ITEM_STAR, SequenceType.ATOMIC_ONE
    };

    public boolean checkNargs(int argc)
    {
        return argc == 2;
    }

    @Override
    public ResultSequence callTyped(SourceInfo info,QueryContext context, boolean ordered, ResultSequence[] args)
    {        
        // Only the first value of the label argument is read, and the typed signature allows
        // exactly one.
        XQueryValue outLabel = args[1].getValue();
        String outLabelStr = outLabel.asString();
        ResultSequence origRes = args[0];
        return new TraceResult(context,info,origRes,outLabelStr);
    }

    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }
    
    private static class TraceResult extends ResultSequence
    {
        private ResultSequence source;
        private final String prefix;

        public TraceResult(QueryContext context, SourceInfo info, ResultSequence subresult, String label)
        {
            super(info, context);
            // String concatenation calls toString on the SourceInfo, so its text leads the printed
            // prefix.
            prefix = info + label;
            source = subresult;
        }
        
        @Override
        public XQueryValue getNext()
        {
            XQueryValue next = source.getNext();
            if (next != null)
            {
                System.out.println(prefix + ':' + next.toString());
            }
            // Null marks the end of the source and is passed through without printing.
            return next;
        }

        @Override
        public int getProperties()
        {
            return source.getProperties();
        }
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        return this.signature;
    }
}
