/*
 * Adds its second argument to its first through the first value's add method, accepting exactly
 * two arguments and declaring a result whose atomic type code matches the first argument's.
 */
package minetra.engine;

/** An internal two-argument function.
 */
public class AddDayTimeToDateTime extends FunctionBase {

	/**
	 * Returned by getTypes for every argument count, since checkNargs already limits calls to two
	 * arguments.
	 */
	private static final SequenceType[] signature = new SequenceType[] {
		SequenceType.ofAtomicType((short) 337),
		SequenceType.ofAtomicType((short) 346)
	};

	public boolean checkNargs(int nargs) {
        return nargs == 2;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		return args[0].add(info, args[1]);
	}

	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 337);
	}

	@Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
