/*
 * Computes a local name as a string. Without an argument it uses the context node; otherwise it
 * takes only the first node of the argument's evaluated sequence.
 */
package minetra.engine;

public class LocalNameFunction extends ContextualExpression {

    private ContextualExpression argument;

    public LocalNameFunction(ContextualExpression argument) throws XPathException {
        this.argument = argument;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        PathNode node;
        if (argument == null) {
            node = contextNode;
        } else {
            // The argument is evaluated under this call's context, position and node set, so they
            // must be set on it before evaluateInternal.
            argument.setContext(context, contextNode, position, nodeSet, rootNode);
            AbstractValue result = argument.evaluateInternal();
            XPathNodeIterator nodeSet = result.toSequence();
            node = nodeSet.getFirstNode();
        }
        if (node == null) {
            return new XPathString("");
        }
        // An empty selection or a missing local name gives the empty string.
        if (node.getLocalName() == null) {
            return new XPathString("");
        }
        return new XPathString(node.getLocalName());
    }


}
