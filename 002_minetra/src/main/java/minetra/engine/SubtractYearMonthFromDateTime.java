package minetra.engine;

/**
 * Function taking a dateTime and a yearMonthDuration, subtracting the duration from the dateTime.
 */
public class SubtractYearMonthFromDateTime extends FunctionBase {
	/**
	 * The dateTime comes first, then the duration that is subtracted from it.
	 */
	private static final SequenceType signature[] = {
			SequenceType.ofAtomicType((short) 337),
			SequenceType.ofAtomicType((short) 345)
	};
	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}
	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// The dateTime value itself carries out the subtraction.
		return args[0].subtract(info, args[1]);
	}
	public SequenceType getType() {
		// The result type matches the first argument, so a dateTime minus a duration stays a
		// dateTime.
		return SequenceType.ofAtomicType((short) 337);
	}
	@Override
	public SequenceType[] getTypes(int nargs) {
		// nargs is not consulted; checkNargs allows only two arguments.
		return signature;
	}
};
