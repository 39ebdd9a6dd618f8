package minetra.engine;

/**
 * Returns the prefix of the QName argument as a string.
 *
 */


public class NamespacePrefixFunction extends FunctionBase {
	private static final SequenceType[] signature = { SequenceType.ofAtomicType((short) 332,
			(short) 3) };

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// The argument must be a QNameValue instance. The cast fails for any other item.
		return new StringValue(((QNameValue) args[0]).getPrefix());
	}

	public boolean checkNargs(int argc) {
		return argc == 1;
	}

	public SequenceType getType() {
		// The result type code, passed through as it stands.
		return SequenceType.ofAtomicType((short) 318, (short) 3);
	}

	@Override
	public SequenceType[] getTypes(int argc) {
		return signature;
	}
}
