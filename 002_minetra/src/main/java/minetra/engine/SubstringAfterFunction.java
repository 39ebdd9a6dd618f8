/*
 * Evaluates XPath substring-after: both arguments are evaluated in the same context and converted
 * to strings. The result is the part of the first string after the first occurrence of the second,
 * or an empty string when the second does not occur.
 */
package minetra.engine;

public class SubstringAfterFunction extends ContextualExpression {

  public ContextualExpression firstArg;
  public ContextualExpression secondArg;
  public SubstringAfterFunction(ContextualExpression firstArg,
                                ContextualExpression secondArg) throws
      XPathException {
    this.firstArg = firstArg;
    this.secondArg = secondArg;
  }
  @Override
  public AbstractValue evaluateInternal() throws XPathException {
    firstArg.setContext(context,contextNode,position,nodeSet,rootNode);
    secondArg.setContext(context,contextNode,position,nodeSet,rootNode);

    AbstractValue result1 = firstArg.evaluateInternal();
    AbstractValue result2 = secondArg.evaluateInternal();

    String string1 = result1.getStringValue();
    String string2 = result2.getStringValue();

    // Example: "ab-cd" with "-" gives index 2 and the result "cd".
    int i = string1.indexOf(string2);
    if (i == -1)
    {
      return new XPathString("");
    }
    try
    {
      String string3 = string1.substring(i + string2.length());

      return new XPathString(string3);
    }catch (StringIndexOutOfBoundsException e)
    {
      return new XPathString("");
    }
  }
}
