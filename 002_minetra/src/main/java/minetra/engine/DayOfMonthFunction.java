/*
 * Returns the day field of its one date argument as an IntegerValue: checkNargs admits exactly one
 * argument, and evaluateArgs reads it through getDateValue and wraps getDay.
 */
package minetra.engine;

/**
 * Returns the day of a date value, through DateValue.getDay() 
 *
 */
public class DayOfMonthFunction extends FunctionBase {

	private static final SequenceType[] signature = {
		SequenceType.ofAtomicType((short) 339, (short) 3)
	};

	public boolean checkNargs(int nargs) {
		return nargs == 1;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
			XQueryValue[] args) {
		DateValue v = args[0].getDateValue();
		return new IntegerValue(v.getDay());
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 305, (short) 3);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		// The same one-entry signature is returned for any argc.
		return signature;
	}
}
