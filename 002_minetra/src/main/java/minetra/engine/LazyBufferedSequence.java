package minetra.engine;

import java.util.ArrayList;

/**
 * Buffers the values of an expression's result sequence for indexed access.
 */
public final class LazyBufferedSequence implements PropertiesProvider
{
    /**
     * The result is evaluated only on first use, and the buffer is filled on demand as indexes are
     * asked for.
     */
    private final Expression expr;
    private QueryContext context;
    private ResultSequence result;
    /**
     * True until start has run. After that, exhausted marks that the result has returned null and
     * the buffer holds every item.
     */
    private boolean needsStart;
    private boolean exhausted;
    /**
     * Item i of the result is at index i. Entries are only appended after start has run.
     */
    private final ArrayList<XQueryValue> buffer = new ArrayList<XQueryValue>();
    private final SourceInfo info;
    private final SequenceType type;
    private final boolean typePromotion;
    /**
     * errorMessage and formatArgs are used only when a type assertion is made.
     */
    private final String errorMessage;
    private StoredLibrary libraryValue;
    private int properties;
    private final Object[] formatArgs;
    private final boolean ordered;
    private ExpandedQName owner;

    /**
     * Sequence with no type assertion, whose values are read only when they are asked for.
     */
    public LazyBufferedSequence(final Expression source, final QueryContext queryContext,
            final boolean ordered)
    {
        // No type assertion and no forced evaluation.
        this(source, queryContext, ordered, null, null, null, null, false);
    }

    /**
     * Create a BufferedSequence for the result of the specified expression.
     * @param source The expression compute a ResultSequence for.
     * @param queryContext The query context in which the source
     * is evaluated.
     * @param ordered Passed on when the source expression is evaluated.
     */
    public LazyBufferedSequence(final Expression source, final QueryContext queryContext,
            final boolean ordered,
            final SequenceType newType,
            final SourceInfo newInfo,
            final String newMessage, final Object[] newFormatArgs,
            final boolean promotion)
    {
        expr = source;
        context = queryContext;
        this.ordered = ordered;
        needsStart = true;
        type = newType;
        info = newInfo;
        typePromotion = promotion;
        errorMessage = newMessage;
        formatArgs = newFormatArgs;
    }

    /**
     * Same as the main constructor. With forcePieces set, the whole result is read while the
     * object is still being built.
     */
    public LazyBufferedSequence(final Expression source, final QueryContext queryContext,
            final boolean ordered,
            final SequenceType newType,
            final SourceInfo newInfo,
            final String newMessage, final Object[] newFormatArgs,
            final boolean promotion, final boolean forcePieces)
    {
        this(source, queryContext, ordered, newType, newInfo, newMessage, newFormatArgs, promotion);
        // Forces evaluation up front: the library value first, then every item is buffered. The
        // loop ends once findProperty returns null, which also releases the result and context.
        if (forcePieces)
        {
            getLibraryValue();
            int i = 0;
            while (findProperty(i++) != null)
            {
                // force the pieces once
            }
        }
    }

    /**
     * Evaluate the underlying expression.
     */
    private void start()
    {
        // Runs lazily on first use. When a type is given, the result is wrapped in a type
        // assertion. Clearing the buffer keeps indexes in step with the new result.
        result = expr.createResult(context, ordered);
        if (type != null)
        {
            result = result.assertType(info, errorMessage, formatArgs, type, typePromotion);
        }
        // When a type is given, the properties come from the asserted result, so they describe the
        // wrapped sequence.
        properties = result.getProperties();
        needsStart = false;
        exhausted = false;
        buffer.clear();
    }

    /**
     * Returns the value at the given index in the sequence, or null if the
     * sequence is shorter. This causes buffering up to the specified index.
     * @param index The index of the requested result.
     */
    public XQueryValue findProperty(final int index)
    {
        // start must run before the buffer is read, since it also clears the buffer.
        if (needsStart)
        {
            start();
        }
        // Already buffered indexes never touch the underlying result.
        if (index < buffer.size())
        {
            return buffer.get(index);
        }
        if (exhausted)
        {
            return null;
        }
        int pos = buffer.size();
        XQueryValue value;
        do
        {
            pos++;
            value = result.getNext();
            if (value == null)
            {
                // Once exhausted, the buffer is final and needsStart stays false, so start never
                // runs again. Dropping result and context releases them.
                exhausted = true;
                result = null;
                context = null;
                return null;
            }
            buffer.add(value);
        }
        while (index >= buffer.size());
        // Items are added one at a time until the buffer size exceeds index, so the last one read
        // is at index. With 2 buffered and index 4, three are read and the third is returned.
        return value;
    }

    /**
     * Return the library value of this sequence.
     */
    public StoredLibrary getLibraryValue()
    {
        // After exhaustion result is null, so only a cached value is returned, possibly null. A
        // null value is fetched again on each call while the sequence is still live.
        if (libraryValue == null && !exhausted)
        {
            if (needsStart)
            {
                start();
            }
            // The exhausted check above keeps result from being null here.
            libraryValue = result.getLibraryValue();
            return libraryValue;
        }
        return libraryValue;
    }

    /**
     * Return the properties of this sequence.
     */
    public int getProperties()
    {
        // Properties exist only after start, so asking for them triggers evaluation.
        if (needsStart)
        {
            start();
        }
        // After exhaustion, the value stored by the single start call is still returned.
        return properties;
    }

    /**
     * Set the owner of this sequence.
     */
    public void setOwner(final ExpandedQName owner)
    {
        this.owner = owner;
    }

    /**
     * Return the owner of this sequence.
     */
    public ExpandedQName getOwner()
    {
        return owner;
    }
}
