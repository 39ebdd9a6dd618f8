/*
 * Implements a three-argument function that resolves a library child by path, looks up a named
 * index on it and returns the nodes stored under a key. Each argument is a single atomic value
 * read as a string. The result sequence pulls nodes lazily from the index iterator and is wrapped
 * by BufferedSequence before it is returned.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

/**
 * 'minetra:get-nodes-by-key' function
 */
public class GetNodesByKeyFunction extends TypedFunction
{
    private static final SequenceType[] argTypes = new SequenceType[] {
            SequenceType.ATOMIC_ONE, SequenceType.ATOMIC_ONE, SequenceType.ATOMIC_ONE
    };

    /**
     * Accepts exactly three arguments, matching the three entries of argTypes.
     */
    public boolean checkNargs(final int argc)
    {
        return argc == 3;
    }

    private static class GetNodesByKeyResult extends ResultSequence
    {
        private NodeIterator iterator;

        public GetNodesByKeyResult(final SourceInfo info,
                final QueryContext context, final ResultSequence[] args)
        {
            super(info, context);
            final String lcName = args[0].getValue().asString();
            final String indexName = args[1].getValue().asString();
            final String key = args[2].getValue().asString();
            final LibraryChildNode lc = DocumentLoader.resolvePath(lcName, context, info);
            // The cast expects the index list to hold an IndexBase under this name; a null lookup
            // result is reported as an error below.
            final IndexBase index = (IndexBase) lc.getIndexList().getIndex(indexName);
            if (index == null)
            {
                throw new MinetraXQueryErrorException(info, null,
                        "index \"" + indexName
                                + "\" in minetra:get-nodes-by-key call does not exist");
            }
            iterator = index.getNodesByKey(key);
        }

        @Override
        public XQueryValue getNext()
        {
            // Returns null once the index iterator runs out, which ends the sequence.
            if (iterator.hasNext())
            {
                return iterator.next();
            }
            return null;
        }

        @Override
        public int getProperties()
        {
            return 0;
        }
    }

    public SequenceType getType()
    {
        return SequenceType.NODE_STAR;
    }

    @Override
    public ResultSequence callTyped(final SourceInfo info,
            final QueryContext context, final boolean ordered,
            final ResultSequence[] args)
    {
        final GetNodesByKeyResult result = new GetNodesByKeyResult(info,
                context, args);
        return BufferedSequence.wrap(result, context, info);
    }

    @Override
    public SequenceType[] getTypes(final int argc)
    {
        // The same three types are returned whatever argc is, since checkNargs admits only 3.
        return argTypes;
    }
}
