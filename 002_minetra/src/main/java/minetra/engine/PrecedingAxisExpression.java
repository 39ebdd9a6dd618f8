package minetra.engine;

public class PrecedingAxisExpression extends UnaryExpression
{
	public PrecedingAxisExpression( SourceInfo info, Expression operand ) {
		super( info, operand );
	}

	@Override
	public ResultSequence createResult( QueryContext context, boolean ordered ) {
		return new PrecedingAxisResult( context );
	}

	@Override
	public SequenceType getType()
	{
		return SequenceType.NODE_STAR;
	}

	// preceding::
	// This is the set of nodes that end before the start of the context
	// node and do not descend from it.
	private class PrecedingAxisResult extends ResultSequence
	{
		private ResultSequence input;
		private XQueryValue current;
		private XQueryValue boundary;

		public PrecedingAxisResult(QueryContext context)
		{
			super(PrecedingAxisExpression.this.info, context);
			input = PrecedingAxisExpression.this.operand.createResult(
					context, true);
			current = input.getValue();
			// When the first input value has no parent, the result is empty.
			boundary = current == null ? null : current.parentNode();
			if (boundary == null)
				current = null;
		}

		@Override
		public XQueryValue getNext()
		{
			if (current == null)
				return null;
			while (true)
			{
				XQueryValue first = current.previousSiblingNode();
				if (first == null)
				{
					current = current.parentNode();
					// When the walk reaches the boundary node, which is an ancestor and not a
					// preceding node, the boundary moves to its parent and the walk continues.
					if (boundary.equals(current))
					{
						boundary = current.parentNode();
						if (boundary != null)
							continue;
						current = null;
					}
					break;
				} else
				{
					// Descends through last children as far as possible before the node is returned.
					do
					{
						current = first;
						first = current.lastChildNode();
					} while (first != null);
					break;
				}
			}
			return current;
		}

		@Override
		public int getProperties()
		{
			// Only the property value 1 is reported, unlike following.
			return 1;
		}
	}
}
