package minetra.engine;

/**
 * Counts the items in the sequence of the {@link #inner} expression and
 * returns that count as sole item.
 */
public class CountExpression extends ContextualExpression {
	
	private ContextualExpression inner;
	
	/**
	 * Construct this expression counting the result of arg.
	 */
	public CountExpression(final ContextualExpression arg) throws XPathException {
		this.inner=arg;
	}
	
	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		// The inner expression gets this expression's full context before it is evaluated.
		inner.setContext(context,contextNode,position,nodeSet,rootNode);
		final AbstractValue result=inner.evaluateInternal();
		// Converting to a sequence lets any result be counted, not only node sets.
		final XPathNodeIterator nodeSet=result.toSequence();
		return new NumberValue(nodeSet.getSize());
	}
	
}
