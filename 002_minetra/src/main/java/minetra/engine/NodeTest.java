package minetra.engine;

/**
 * Filters a source of XQuery values by a sequence type test.
 */

public class NodeTest extends UnaryExpression
{
	private final SequenceType testType;

	/**
	 * Create an instance of NodeTest
	 *
	 * @param info
	 *            source information
	 * @param testType
	 *            the sequencetype test to apply to the incoming sequence
	 * @param operand
	 *            source of nodes
	 */
	public NodeTest(SourceInfo info, SequenceType testType, Expression operand)
	{
		super(info, operand);
		this.testType = testType;
	}

	@Override
	public SequenceType getType()
	{
		// The test can reject every item, so the reported type always admits the empty sequence.
		return this.testType.withPossiblyEmpty(true);
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean ordered)
	{
		return new NameTestResult(context, ordered);
	}

	private class NameTestResult extends ResultSequence
	{
		private ResultSequence input;

		public NameTestResult(QueryContext context, boolean ordered)
		{
			super(NodeTest.this.info, context);
			this.input = operand.createResult(context, ordered);
		}

		private boolean isFiltered(XQueryValue value)
		{
			return !testType.matches(value);
		}

		@Override
		public XQueryValue getNext()
		{
			XQueryValue value;
			// Pulls until an item passes the test. A null from the input ends the sequence, so
			// null is returned only when the input is exhausted.
			do
			{
				value = input.getNext();
			}
			while (value != null && isFiltered(value));
			return value;
		}

		@Override
		public int getProperties()
		{
			// Filtering only drops items and never reorders them, so the input's properties are
			// reported unchanged.
			return this.input.getProperties();
		}
	}
}
