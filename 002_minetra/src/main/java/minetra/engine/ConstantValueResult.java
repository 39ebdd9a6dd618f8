package minetra.engine;

/**
 * Result that yields a single constant value.
 */
public class ConstantValueResult extends SingleValueIterator
{
    private XQueryValue constantValue;
    /**
     * Left false by the two-argument constructor.
     */
    private boolean lastValueUnassigned;
    
    /**
     * Basic constructor
     */
    public ConstantValueResult(SourceInfo info, XQueryValue constantValue)
    {
        super(info,null);
        this.constantValue = constantValue;
    }

    /**
     * Basic constructor
     */
    public ConstantValueResult(SourceInfo info, XQueryValue constantValue, boolean lastValueUnassigned)
    {
        super(info,null);
        this.constantValue = constantValue;
        this.lastValueUnassigned = lastValueUnassigned;
    }

    @Override
    public XQueryValue getValue()
    {
        // Marks the single value as consumed each time it is read, while still returning the same
        // constant.
        consumed = true;
        return this.constantValue;
    }

    /**
     * Gets whether the last value was unassigned.
     * 
     * @return the flag given to the constructor
     */
    @Override
    public boolean lastValueWasUnassigned()
    {
        return this.lastValueUnassigned;
    }

    @Override
    public String toString()
    {
        // Fails when the constant is null.
        return "ConstantResult [" + constantValue.toString() + "]";
    }
}
