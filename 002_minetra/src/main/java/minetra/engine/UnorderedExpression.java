package minetra.engine;

/**
 * Accessor class for fn:unordered
 */
public class UnorderedExpression extends UnaryExpression
{

	public UnorderedExpression(final SourceInfo i, final Expression e1)
	{
		super(i, e1);
	}

	/**
	 * Apply the operator to the operand expression, given the context and
	 * ordering requirement
	 */
	public ResultSequence createResult(final QueryContext c, final boolean ordered)
	{
		// The ordered flag is ignored and the operand is always asked for an unordered result, so
		// it may return items in any order.
		return new UnorderedResult(c);
	}

	public SequenceType getType()
	{
		return operand.getType();
	}

	private class UnorderedResult extends ResultSequence
	{
		public UnorderedResult(final QueryContext c)
		{
			super(UnorderedExpression.this.info, c);
			// The operand is evaluated once, when the result is created, and every accessor below
			// reads from that one sequence.
			input = UnorderedExpression.this.operand.createResult(c, false);
		}

		private ResultSequence	input;

		/**
		 * @see ResultSequence#getNext()
		 */
		public XQueryValue getNext()
		{
			return input.getNext();
		}

		/**
		 * @see ResultSequence#getLastValue()
		 */
		public XQueryValue getLastValue()
		{
			// This reads the operand's current value, not its last value, so it depends on what
			// getValue means for that sequence.
			return input.getValue();
		}

		public boolean getBooleanValue()
		{
			return input.getBooleanValue();
		}

		/**
		 * @see ResultSequence#getCount()
		 */
		public long getCount()
		{
			return input.getCount();
		}

		/**
		 * @see ResultSequence#getProperties()
		 */
		public int getProperties()
		{
			return input.getProperties();
		}

		/**
		 * @see ResultSequence#lastValueWasUnassigned()
		 */
		public boolean lastValueWasUnassigned()
		{
			return input.lastValueWasUnassigned();
		}
	};
}
