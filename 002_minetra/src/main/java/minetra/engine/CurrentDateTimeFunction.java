package minetra.engine;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Accessor for F&O Fn:current-date-time()
 */

public class CurrentDateTimeFunction extends FunctionBase
{

	/**
	 * @see FunctionBase#checkNargs(int)
	 */
	public boolean checkNargs(final int nargs)
	{
		return nargs == 0;
	}

	/**
	 * Return the current dateTime
	 * 
	 * @param i
	 *            where the function was called
	 * @param c
	 *            the context in which the function was called
	 * @param val
	 *            the arguments (none)
	 * @return the current dateTime value
	 */
	public XQueryValue evaluateArgs(final SourceInfo i, final QueryContext c, final XQueryValue[] val)
	{
		final GregorianCalendar gc;
		// The calendar is taken from the context for the base URI, so the value is whatever the
		// context supplies for that key.
		gc = c.getCalendar(i.getSettings().getTimezone());

		// The month is made 1-based, milliseconds become nanoseconds (5 ms gives 5000000), and the
		// zone offset becomes minutes (3600000 ms gives 60); daylight-saving offset is not
		// included.
		return new DateTimeValue(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH), gc
				.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc.get(Calendar.MILLISECOND) * 1000000, gc.get(Calendar.ZONE_OFFSET) / 60000, true,
				gc.get(Calendar.ZONE_OFFSET) == 0);

	}

	public SequenceType getType()
	{
        return SequenceType.ofAtomicType((short) 337);
	}

	private final static SequenceType[]	signature	= new SequenceType[]
													{};

	/**
	 * @see FunctionBase#getTypes(int)
	 */
	public SequenceType[] getTypes(final int nargs)
	{
		return signature;
	}

}
