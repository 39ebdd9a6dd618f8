package minetra.engine;

/**
 * Function without arguments that always returns true.
 */
public class TrueFunction extends FunctionBase {

    private static final SequenceType[] signature = new SequenceType[] {};

	public boolean checkNargs(int nargs) {
		// Only a call with no arguments matches this function.
		return nargs==0;
	}
	
	@Override
	public XQueryValue evaluateArgs(SourceInfo info,QueryContext context,XQueryValue[] args) {
		// The arguments are ignored, and the result is always the boolean true.
		return AtomicBooleanValue.valueOf(true);
	}
	
	public SequenceType getType() {
		return SequenceType.ofAtomicType((short) 301);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		// An empty signature array, shared by every argument count.
		return signature;
	}

}
