/*
 * Evaluates to the namespace URI of a node as an XPathString. With no operand it uses the context
 * node. Otherwise it uses the first node of the operand's result. Before evaluating the operand,
 * it passes on this expression's context, context node, position, node set and root node, so the
 * operand resolves against the same focus.
 */
package minetra.engine;

public class NamespaceUriExpression extends ContextualExpression {

    private ContextualExpression operand;

    public NamespaceUriExpression(ContextualExpression operand)
            throws XPathException {
        this.operand = operand;
    }


    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        PathNode node;
        if (operand == null) {
            node = contextNode;
        } else {
            operand.setContext(context, contextNode, position, nodeSet,
                    rootNode);
            AbstractValue result = operand.evaluateInternal();
            XPathNodeIterator nodeSet = result.toSequence();
            node = nodeSet.getFirstNode();
        }
        // An empty sequence and a node without a namespace URI yield the empty string.
        if (node == null) {
            return new XPathString("");
        }

        if (node.getNamespaceURI() == null) {
            return new XPathString("");
        } else {
            return new XPathString(node.getNamespaceURI());
        }
    }
}
