/*
 * Takes exactly one argument, reads its date-time value and returns that value's hour as an
 * integer.
 */
package minetra.engine;

/**
 * Returns the hour of a date-time value.
 */
public class HoursFromDateTimeFunction extends BuiltInFunction {
	
	private static final SequenceType[] signature = new SequenceType[] {
		SequenceType.ofAtomicType((short) 337,(short) 3),
	};
	
	public boolean checkNargs(int nargs) {
		return nargs==1;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		final DateTimeValue v=args[0].getDateTimeValue();
		// The hour comes from DateTimeValue.getHour and is wrapped unchanged in an IntegerValue.
		return new IntegerValue(v.getHour());
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		return signature;
	}

}
