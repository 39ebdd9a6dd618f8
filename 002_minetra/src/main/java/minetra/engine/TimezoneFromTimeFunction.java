package minetra.engine;

/**
 * Returns the time zone offset of the argument as a day-time duration, or null if it has none.
 */


public class TimezoneFromTimeFunction extends FunctionBase {
	
	/**
	 * The single argument signature. The type codes are passed through as they stand.
	 */
	private static final SequenceType[] signatures =  new SequenceType[] {
		SequenceType.ofAtomicType((short) 338, (short) 3)
	};
	
	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}
	
	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// Both parts take the sign of the offset, so hours times 60 plus minutes gives back the
		// offset.
		TimeValue v = args[0].getTimeValue();
		
		if (v.hasTimeZoneFlag()) {
			// The offset is in minutes, so 90 becomes 1 hour 30 minutes. Java truncating division
			// makes -90 become -1 hour and -30 minutes.
			return new DayTimeDuration(0, v.getTimeZoneOffset()/60, v.getTimeZoneOffset()%60, 0, 0);
		} else {
			// Without a time zone the result is the empty sequence.
			return null;
		}
	}

	/**
	 * Same result type as TimezoneFromDateFunction, so both return a duration or empty.
	 */
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 346, (short) 3);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		// The one-entry signature is returned whatever argc is; checkNargs allows only one
		// argument.
		return TimezoneFromTimeFunction.signatures;
	}

}
