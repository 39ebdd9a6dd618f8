package minetra.engine;

public class LocalNameFunction extends ContextualExpression {

    private ContextualExpression argument;

    public LocalNameFunction(ContextualExpression argument) throws XPathException {
        this.argument = argument;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        PathNode node;
        // With no argument the context node is used. Otherwise the first node of the argument's
        // result is taken and the others are ignored.
        if (argument == null) {
            node = contextNode;
        } else {
            argument.setContext(context, contextNode, position, nodeSet, rootNode);
            AbstractValue result = argument.evaluateInternal();
            XPathNodeIterator nodeSet = result.toSequence();
            node = nodeSet.getFirstNode();
        }
        if (node == null) {
            return new XPathString("");
        }
        // A node without a prefix gives the empty string, not its local name, as does an empty
        // selection or a missing local name.
        if (node.getNodePrefix() == null) {
            return new XPathString("");
        }
        if (node.getLocalName() == null) {
            return new XPathString("");
        }
        return new XPathString(node.getLocalName());
    }


}
