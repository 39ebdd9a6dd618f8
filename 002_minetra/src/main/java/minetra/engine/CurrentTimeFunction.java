package minetra.engine;

import java.util.GregorianCalendar;

public class CurrentTimeFunction extends FunctionBase
{
	private static final SequenceType[] signature = {};

	public CurrentTimeFunction() 
	{
	}

	/**
	 * Only a call with no arguments is accepted, which matches the empty signature.
	 */
	public boolean checkNargs(int nargs) 
	{
		return (nargs == 0);
	}

	@Override
	public XQueryValue evaluateArgs(
			SourceInfo source, 
			QueryContext context, 
			XQueryValue[] sub) 
	{
		GregorianCalendar calendar = context.getCalendar(source.getSettings().getTimezone());
		// The zone is the raw offset plus the daylight offset, so 3600000 + 3600000 ms gives 120
		// minutes. Milliseconds become nanoseconds, so 250 gives 250000000.
		return new TimeValue(
				calendar.get(GregorianCalendar.HOUR_OF_DAY), // hour
				calendar.get(GregorianCalendar.MINUTE), // minute
				calendar.get(GregorianCalendar.SECOND), // second
				calendar.get(GregorianCalendar.MILLISECOND)*1000000, // nanoseconds
				(calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET))/60000, //zone minutes
				true, /* zone set */
				calendar.get(GregorianCalendar.ZONE_OFFSET) + calendar.get(GregorianCalendar.DST_OFFSET) == 0);
	}

	public SequenceType getType() 
	{
		return SequenceType.ofAtomicType((short) 338);
	}

	@Override
	public SequenceType[] getTypes(int argc) 
	{
		return signature;
	}

}
