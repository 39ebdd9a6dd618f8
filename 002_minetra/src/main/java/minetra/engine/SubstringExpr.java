/*
 * Implements XPath substring with a 1-based start position and an optional length, both rounded to
 * the nearest integer. NaN, a start of negative infinity, or a start past the end gives an empty
 * string. A missing length counts as infinite. A start before position 1 shortens the length by
 * the same amount.
 */
package minetra.engine;

public class SubstringExpr extends ContextualExpression {
  public ContextualExpression source, start, length;

  public SubstringExpr(ContextualExpression source,
                       ContextualExpression start,
                       ContextualExpression length) throws XPathException {

    this.source = source;
    this.start = start;
    this.length = length;
  }

  @Override
  public AbstractValue evaluateInternal() throws XPathException {
    // The length expression gets its context later, and only when it is present.
    source.setContext(context, contextNode, position, nodeSet, rootNode);
    start.setContext(context, contextNode, position, nodeSet, rootNode);

    AbstractValue result1 = source.evaluateInternal();
    AbstractValue result2 = start.evaluateInternal();

    String str = result1.getStringValue();

    double startNum = result2.getNumberValue();
    if (Double.isNaN(startNum)) {
      return new XPathString("");
    }
    if (startNum == Double.NEGATIVE_INFINITY) {
      return new XPathString("");
    }
    // Math.round rounds halves upward, so 1.5 becomes 2.
    int startIndex = (int) Math.round(startNum);
    if (startIndex > str.length()) {
      return new XPathString("");
    }
    double lengthNum;
    int len = 0;
    if (length != null) {
      length.setContext(context, contextNode, position, nodeSet, rootNode);
      AbstractValue result3 = length.evaluateInternal();
      lengthNum = result3.getNumberValue();
      len = (int) Math.round(lengthNum);
    }
    else {
      lengthNum = Double.POSITIVE_INFINITY;
    }

    if (Double.isNaN(lengthNum)) {
      return new XPathString("");
    }
    // This branch covers both a missing length and an explicit infinite length. A start of 1 or
    // less returns the whole string.
    if (lengthNum == Double.POSITIVE_INFINITY) {
      // unbounded length
      if (startIndex <= 1) {
        return new XPathString(str);
      }
      else {
        return new XPathString(str.substring(startIndex - 1));
      }
    }
    // lengthNum != Inf
    if (len < 1) {
      return new XPathString("");
    }
    // Positions before 1 use up part of the length. For "abc" with start -1 and length 3, the
    // length becomes 3 + (-1 - 1) = 1 and the start becomes 1, giving "a".
    if (startIndex <= 0) {
      len += startIndex - 1;
      startIndex = 1;
    }
    if (len < 1) {
      return new XPathString("");
    }
    // For "abc" with start 2 and length 5, 2 + 5 > 3, so the result is everything from index 1,
    // which is "bc".
    if (startIndex + len > str.length()) { // runs past the end of the string
      return new XPathString(str.substring(startIndex - 1));
    }
    return new XPathString(str.substring(startIndex - 1,
                                         startIndex + len - 1));
  }
}
