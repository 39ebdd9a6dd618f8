/*
 * One-argument built-in that returns the year of a date value as an integer.
 */
package minetra.engine;

public
class YearFunction extends BuiltInFunction
{
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        DateValue v = args[0].getDateValue();
        return new IntegerValue(v.getYear());
    }

    private static final SequenceType[] signature = { 
        SequenceType.ofAtomicType((short) 339, (short) 3)
    };
   
    /**
     * The same signature is returned for every argument count, since only one argument is
     * accepted.
     */
    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
