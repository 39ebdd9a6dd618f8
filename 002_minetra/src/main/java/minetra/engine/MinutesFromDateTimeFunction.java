/*
 * Returns the minute component of a single dateTime argument as an integer.
 */
package minetra.engine;

/**
 * This implements the <a target="_top" 
 * href="http://www.w3.org/TR/xpath-functions#func-minutes-from-dateTime" >minutes-from-dateTime</a> function.
 */
public class MinutesFromDateTimeFunction extends BuiltInFunction
{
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
        // A null argument yields null, and no dateTime is read.
        if (args[0] == null) {
            return null;
        }

        final DateTimeValue v = args[0].getDateTimeValue();
        return new IntegerValue(v.getMinute());
    }
    
    private final static SequenceType[] signature = new SequenceType[] { SequenceType.ofAtomicType((short) 337, (short) 3) };
    
    @Override
    public SequenceType[] getTypes(int argc) { return signature; }
}
