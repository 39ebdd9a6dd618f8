package minetra.engine;

public class NodeExpression extends ContextualExpression {

	public NodeExpression() throws XPathException {
		super();
	}

	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		return new NumberValue(position);
	}
}
