package minetra.engine;

public class FilteredExpression extends ContextualExpression {

    private ContextualExpression inner;
    private XPathNodeIterator nodeFilter;

    public FilteredExpression(ContextualExpression inner, XPathNodeIterator nodeFilter)
        throws XPathException {
        this.inner = inner;
        this.nodeFilter = nodeFilter;
    }

    @Override
    public AbstractValue evaluateInternal()
        throws XPathException {
        // The inner expression gets this expression's context before it is evaluated. Its sequence
        // is then combined with nodeFilter in a NodeSetStepIterator under the same context.
        inner.setContext(context, contextNode, position, nodeSet, rootNode);
        XPathNodeIterator nodeSet = inner.evaluateInternal().toSequence();
        NodeSetStepIterator filteredNodeSet = new NodeSetStepIterator(nodeSet, nodeFilter);
        // this.nodeSet is the field, not the local sequence from the line above.
        filteredNodeSet.reset(context, contextNode, position, this.nodeSet, rootNode);
        return new NodeSetValue(filteredNodeSet);
    }
}
