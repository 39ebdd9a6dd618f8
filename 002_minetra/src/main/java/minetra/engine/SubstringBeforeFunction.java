/*
 * Computes the XPath substring-before function: it evaluates both argument expressions in the
 * caller's context and returns the part of the first string that comes before the first occurrence
 * of the second.
 */
package minetra.engine;

public class SubstringBeforeFunction extends ContextualExpression
{
    public ContextualExpression firstArgument;
    public ContextualExpression secondArgument;

    public SubstringBeforeFunction(ContextualExpression first, ContextualExpression second) throws XPathException
    {
        firstArgument = first;
        secondArgument = second;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException
    {
        // Both arguments need the caller's context, node, position, node set and root before they
        // are evaluated.
        firstArgument.setContext(context, contextNode, position, nodeSet, rootNode);
        secondArgument.setContext(context, contextNode, position, nodeSet, rootNode);
        AbstractValue result1 = firstArgument.evaluateInternal();
        AbstractValue result2 = secondArgument.evaluateInternal();
        String string1 = result1.getStringValue();
        String string2 = result2.getStringValue();
        // For example, "abc/def" with "/" gives index 3 and returns "abc"; an empty second string
        // gives index 0 and returns "".
        int i = string1.indexOf(string2);
        if (i == -1) {
            // When the second string does not occur, the result is the empty string.
            return new XPathString("");
        }
        try {
            String string3 = string1.substring(0, i);
            return new XPathString(string3);
        } catch (StringIndexOutOfBoundsException e) {
            throw new XPathException(3, "ERROR IN FUNCTION SUBSTRING");
        }
    }
}
