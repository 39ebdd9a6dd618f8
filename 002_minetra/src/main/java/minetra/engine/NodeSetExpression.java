/*
 * Wraps a node iterator as an expression; each evaluation rebinds that same iterator to the
 * current context fields and returns it as a node-set value.
 */
package minetra.engine;

public class NodeSetExpression extends ContextualExpression {
    private XPathNodeIterator wrappedNodeSet;

    public NodeSetExpression(final XPathNodeIterator nodeSet) throws XPathException {
        wrappedNodeSet = nodeSet;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        wrappedNodeSet.reset(context, contextNode, position, nodeSet, rootNode);
        return new NodeSetValue(wrappedNodeSet);
    }
}
