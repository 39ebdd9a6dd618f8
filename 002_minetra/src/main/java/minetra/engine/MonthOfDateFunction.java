/*
 * Returns the month component of a single date argument as an integer.
 */
package minetra.engine;

/**
 * This implements the <a target="_top" 
 * href="http://www.w3.org/TR/xpath-functions#func-month-from-date" >month-from-date</a> function.
 */
public class MonthOfDateFunction extends BuiltInFunction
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
        // The argument is read as a date value with no null check.
        final DateValue v = args[0].getDateValue();
        return new IntegerValue(v.getMonth());
    }
    
    private final static SequenceType[] signature = new SequenceType[] { SequenceType.ofAtomicType((short) 339, (short) 3) };
    
    @Override
    public SequenceType[] getTypes(int argc) { return signature; }
}
