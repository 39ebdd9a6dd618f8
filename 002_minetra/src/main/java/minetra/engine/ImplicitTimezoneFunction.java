package minetra.engine;

/**
 * Accessor for F&O fn:implicit-timezone()
 */

public class ImplicitTimezoneFunction extends FunctionBase
{

	/**
	 * @see FunctionBase#checkNargs(int)
	 */
	public boolean checkNargs(final int nargs)
	{
		// Any argument count but zero is refused, which is why the signature below is empty.
		return nargs == 0;
	}

	public SequenceType getType()
	{
        // The declared result type code 346 must agree with the value that evaluateArgs returns.
        return SequenceType.ofAtomicType((short) 346, (short) 3);
	}

	/**
	 * Return the implicit timezone of the query
	 * 
	 * @param i
	 *            where the function was called
	 * @param c
	 *            the context in which the function was called
	 * @param val
	 *            the arguments (none)
	 * @return a value constructed from the implicit timezone of the query
	 */
	public XQueryValue evaluateArgs(final SourceInfo i, final QueryContext c, final XQueryValue[] val)
	{
		final String implicitTimezone;

        // The timezone comes from the static context at the call site, not from the evaluation
        // context.
        implicitTimezone = i.getSettings().getTimezone();

		// The timezone string is wrapped in a DayTimeDuration instance.
		return new DayTimeDuration(implicitTimezone);
	}

	/**
	 * The empty array is shared and returned whatever nargs is passed.
	 */
	private final static SequenceType[]	signature	= new SequenceType[]
													{};

	/**
	 * @see FunctionBase#getTypes(int)
	 */
	public SequenceType[] getTypes(final int nargs)
	{
		return signature;
	}

}
