package minetra.engine;

/**
 * Date minus a yearMonth duration; the result stays a date.
 */
public class SubtractYearMonthFromDate extends FunctionBase {

	private static final SequenceType[] signature = {SequenceType.ofAtomicType((short) 339), SequenceType.ofAtomicType((short) 345)};

	public boolean checkNargs(int nargs) {
		return nargs == 2;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// The first argument minus the second, so operand order matters.
		return args[0].subtract(info, args[1]);
	}

	public SequenceType getType() {
		// Result type matches the first argument's type code.
		return SequenceType.ofAtomicType((short) 339);
	}


	@Override
	public SequenceType[] getTypes(int argc) {
		return signature;
	}
}
