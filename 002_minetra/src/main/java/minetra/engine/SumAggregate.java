package minetra.engine;

/**
 * Computes the sum of the numeric values of the nodes selected by an inner expression.
 */
public class SumAggregate extends ContextualExpression {
    private ContextualExpression inner;

    public SumAggregate(ContextualExpression arg) throws XPathException {
        inner = arg;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        // Starts at 0, so an empty selection sums to 0.
        double sum = 0;
        inner.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result = inner.evaluateInternal();
        // This local shadows the inherited nodeSet. The field is the one passed to setContext
        // above.
        XPathNodeIterator nodeSet = result.toSequence();


        for (PathNode node = nodeSet.getFirstBooleanNode(); node != null; node = nodeSet.getNextNode()) {
            sum += nodeToNumber(node);
        }
        return new NumberValue(sum);
    }
}
