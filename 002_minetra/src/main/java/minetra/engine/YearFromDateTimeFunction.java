/*
 * Built-in function that takes exactly one argument and returns the year of its date-time value as
 * an integer.
 */
package minetra.engine;

public class YearFromDateTimeFunction extends BuiltInFunction {
    
    public boolean checkNargs(int nargs)
    {
        return nargs==1;
    }
    
    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) 
    {
        DateTimeValue dateTime = args[0].getDateTimeValue();
        return new IntegerValue(dateTime.getYear());
    };
    
    private static final SequenceType signature[] = {
        SequenceType.ofAtomicType((short) 337, (short) 3)
    };
    
    @Override
    public SequenceType[] getTypes(int argc) {
        // The same one-entry signature is returned for any argument count.
        return signature;
    }
    
    
}
