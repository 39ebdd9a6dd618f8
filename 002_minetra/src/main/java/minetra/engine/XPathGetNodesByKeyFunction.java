/*
 * Evaluates two operands under the same context, converts both results to strings and returns a
 * NodeSetValue over an IndexKeyNodeSet built from them in operand order.
 */
package minetra.engine;

public class XPathGetNodesByKeyFunction extends ContextualExpression
{
    public ContextualExpression leftOperand;
    public ContextualExpression rightOperand;

    public XPathGetNodesByKeyFunction(ContextualExpression left, ContextualExpression right) throws XPathException
    {
        leftOperand = left;
        rightOperand = right;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        leftOperand.setContext(context, contextNode, position, nodeSet, rootNode);
        rightOperand.setContext(context, contextNode, position, nodeSet, rootNode);

        AbstractValue result1 = leftOperand.evaluateInternal();
        AbstractValue result2 = rightOperand.evaluateInternal();

        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();

        XPathNodeIterator nodeset = new IndexKeyNodeSet(string1, string2);
        // The new node set is given this expression's context before it is wrapped, so the
        // returned set works from the current context node and root.
        nodeset.reset(context, contextNode, position, nodeSet, rootNode);
        return new NodeSetValue(nodeset);
    }
}
