package minetra.engine;

/**
 * Takes exactly two single nodes and is true when the first node equals the second.
 */
public class IsSameNodeFunction extends FunctionBase
{
	/**
	 * Shared by all instances and returned by getTypes for any argc. checkNargs admits only two
	 * arguments.
	 */
	private static final SequenceType[] signature
		= new SequenceType[] {SequenceType.NODE_ONE, SequenceType.NODE_ONE};

	public boolean checkNargs(int nargs)
	{
		return nargs == 2;
	}

	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
	{
		// Compares the nodes with equals, not by string value.
		final PersistentNode arg0 = args[0].asPersistentNode();
		final PersistentNode arg1 = args[1].asPersistentNode();
		return AtomicBooleanValue.valueOf(arg0.equals(arg1));
	}

	public SequenceType getType() {
		return SequenceType.BOOLEAN;
	}

	@Override
	public SequenceType[] getTypes(int argc)
	{
		return signature;
	}
}
