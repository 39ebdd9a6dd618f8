/*
 * Divides the first argument by the second through the first argument's own divide method. Two
 * fixed parameter types are declared for the call.
 */
package minetra.engine;

/**
 * Divides the first argument by the second.
 */
public class DivideDayTimeDuration extends FunctionBase {
	
	private static final SequenceType[] signature = new SequenceType[] {
		SequenceType.ofAtomicType((short) 346),
		SequenceType.ofAtomicType((short) 303),
	};
	
	public boolean checkNargs(int nargs) {
		return nargs==2;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// Dispatch goes to args[0].divide, so operand order decides which value is divided by
		// which.
		return args[0].divide(info,args[1]);
	}
	
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 346);
	}
	
	@Override
	public SequenceType[] getTypes(int argc) {
		return signature;
	}

}
