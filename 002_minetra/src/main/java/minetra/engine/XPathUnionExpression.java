/*
 * Evaluates a union of the given expressions by resetting a UnionNodeSet with the current context
 * and wrapping it as a node-set value.
 */
package minetra.engine;

public class XPathUnionExpression extends ContextualExpression{
	
	private ExpressionList source;
	
	public XPathUnionExpression(ExpressionList expressions)throws XPathException{
		this.source = expressions;
	}
	
	@Override
	public AbstractValue evaluateInternal() throws XPathException {
		UnionNodeSet union = new UnionNodeSet(source);
		union.reset(context, contextNode, position, nodeSet, rootNode);
		return new NodeSetValue(union);
	}
}
