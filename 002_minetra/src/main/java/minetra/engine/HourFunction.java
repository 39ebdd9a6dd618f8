/*
 * Returns the hour component of a single time argument as an integer.
 */
package minetra.engine;

/**
 * This implements the <a target="_top" 
 * href="http://www.w3.org/TR/xpath-functions#func-hours-from-time" >hours-from-time</a> function.
 */
public class HourFunction extends BuiltInFunction
{
    private final static SequenceType[] signature = { 
        SequenceType.ofAtomicType((short) 338, (short) 3),
    };
    
    /**
     * The function accepts exactly one argument.
     */
    public boolean checkNargs(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        // The argument is read as a time value with no null check.
        final TimeValue v = args[0].getTimeValue();
        return new IntegerValue(v.getHour());
    }
    
    @Override
    public SequenceType[] getTypes(int argc) { return signature; }
}
