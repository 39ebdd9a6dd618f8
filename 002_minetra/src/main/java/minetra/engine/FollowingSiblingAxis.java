/*
 * Builds a lazy result that walks forward through the next siblings of the first item produced by
 * the operand expression. The operand's result is created with positional set to true, and only
 * its first value is read. The walk ends when no next sibling remains.
 */
package minetra.engine;

public class FollowingSiblingAxis extends UnaryExpression
{
	public FollowingSiblingAxis(SourceInfo info, Expression operand)
	{
		super(info, operand);
	}

	@Override
	public ResultSequence createResult(QueryContext context, boolean positional) {
		return new FollowingSiblingAxisResult(context);
	}

	@Override
	public SequenceType getType()
	{
		return SequenceType.NODE_STAR;
	}

	private class FollowingSiblingAxisResult extends ResultSequence
	{
		private ResultSequence input;
		private XQueryValue current;

		public FollowingSiblingAxisResult(QueryContext context)
		{
			super(FollowingSiblingAxis.this.info, context);
			// Only the first value of this input is used as the starting node.
			this.input = FollowingSiblingAxis.this.operand.createResult(context, true);
			XQueryValue first = input.getValue();
			current = first;
		}

		@Override
		public XQueryValue getNext()
		{
			// The starting node itself is never returned: the first call yields its next sibling.
			// Once current becomes null it stays null, so every later call returns null.
			if(current != null) {
				current = current.nextSiblingNode();
			}
			return current;
		}

		@Override
		public int getProperties()
		{
			return 7;
		}
	}
}
