package minetra.engine;

public class ConcatExpression extends ContextualExpression
{
    public ContextualExpression leftOperand;
    public ContextualExpression rightOperand;

    public ConcatExpression(ContextualExpression left, ContextualExpression right) throws XPathException
    {
        leftOperand = left;
        rightOperand = right;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        // Both operands are evaluated in this expression's context, left first.
        leftOperand.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        rightOperand.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);

        AbstractValue result1 = leftOperand.evaluateInternal();
        AbstractValue result2 = rightOperand.evaluateInternal();

        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();

        // The result is a node set built from the two string values, not a single joined string.
        XPathNodeIterator nodeset = new StringRangeNodeSet(string1, string2);
        nodeset.setContext(contextBinding, contextNode, contextPosition, contextNodeSet, contextRoot);
        return new NodeSetValue(nodeset);
    }
}
