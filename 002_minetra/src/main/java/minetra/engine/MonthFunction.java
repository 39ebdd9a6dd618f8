/*
 * Built-in function that takes exactly one argument, reads it as a date-time value and returns its
 * month as a new integer value; getTypes returns the same single-entry signature array for any
 * argument count.
 */
package minetra.engine;

public class MonthFunction extends BuiltInFunction
{

    public boolean checkNargs(final int argc) {
        return argc == 1;
    }

    @Override
    public XQueryValue evaluateArgs(final SourceInfo info,
                                final QueryContext context,
                                final XQueryValue[] args) {
        final DateTimeValue value = args[0].getDateTimeValue();
        return new IntegerValue(value.getMonth());
    }

    private static final SequenceType[] signature
        = new SequenceType[]{ SequenceType.ofAtomicType((short) 337, (short) 3) };
    /**
     * @return The signature.
     */
    @Override
    public SequenceType[] getTypes(final int argc) {
        return signature;
    }

}
