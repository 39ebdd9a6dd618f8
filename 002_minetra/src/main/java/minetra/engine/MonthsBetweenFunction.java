/*
 * Subtracts the second dateTime from the first and turns the day-time difference into a whole
 * number of months. A month counts as 31 days, with rounding to the nearest month.
 */
package minetra.engine;

/**
 * This implements the <a target="_top" 
 * href="http://www.w3.org/TR/xpath-functions#func-months-between" >months-between</a> function.
 */
public class MonthsBetweenFunction extends FunctionBase
{
    private final static SequenceType[] signature = { 
        SequenceType.ofAtomicType((short) 337),
        SequenceType.ofAtomicType((short) 337),
    };
    
    public boolean checkNargs(int nargs)
    {
        return nargs == 2;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
    {
        final DateTimeValue v1 = args[0].getDateTimeValue();
        final DateTimeValue v2 = args[1].getDateTimeValue();
        final DayTimeDuration v3 = (DayTimeDuration)v1.subtract(info, v2);
        final int days = v3.getDay();
        final int hours = v3.getHour();
        // For example, 47 days and 13 hours give months 1 and restDays 16, which rounds up to 2.
        // 46 days and 12 hours give restDays 15 with hours of at least 12, so the result is also
        // 2. 46 days and 11 hours stay at 1.
        int months = days / 31;
        final int restDays = days % 31;
        
        // Round to the nearest month
        if (restDays == 15 && hours >= 12
            ||
            restDays > 15
            ) {
            months++;
        }

        // The result is a year-month duration with zero years, and all the months go in the month
        // field.
        return new YearMonthDuration(0, months);
    }   

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 345);
    }

    @Override
    public SequenceType[] getTypes(int argc) { return signature; }
}
