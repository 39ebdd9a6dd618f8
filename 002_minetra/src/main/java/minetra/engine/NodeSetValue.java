package minetra.engine;

/**
 * An XPath value that wraps a node set; string and number results come from the set's string
 * value.
 */
public class NodeSetValue extends AbstractValue {
  private XPathNodeIterator nodes;

  public NodeSetValue(XPathNodeIterator aNodeSet) {
    nodes = aNodeSet;
  }

  @Override
  public short getType() {
    return 1;
  }

  /**
   * Returns the boolean value of the expression.
   *
   * @return the result
   */
  @Override
  public boolean getBooleanValue() throws XPathException {
    return nodes.getBooleanValue();
  }

  /**
   * Force evaluation as node set value.
   *
   * @return the result
   */
  @Override
  public XPathNodeIterator toSequence() throws XPathException {
    return nodes;
  }

  /**
   * This instructs the expression to calculate the number-value of the
   * expression and return the result.
   *
   * @return the result
   */
  @Override
  public double getNumberValue() throws XPathException {
    // A string that Double.valueOf cannot parse becomes NaN.
    String s = getStringValue();
    try {
      Double d = Double.valueOf(s);
      return d.doubleValue();
    }
    catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  /**
   * This instructs the expression to calculate the string-value of the
   * expression and return the result.
   *
   * @return the result
   */
  @Override
  public String getStringValue() throws XPathException {
    return nodes.getStringValue();
  }

  /**
   * Compare for equality by dispatching to the typed comparison of the other
   * operand.
   */
  @Override
  public boolean equalTo(AbstractValue arg) throws XPathException {
    return arg.equal(this);
  }

  /**
   * Negation of equalTo.
   */
  @Override
  public boolean notEqualTo(AbstractValue arg) throws XPathException {
    if (equalTo(arg)) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Dispatches to the typed comparison of the other operand.
   */
  @Override
  public boolean lessThan(AbstractValue arg) throws XPathException {
    return arg.lessThan(this);
  }

  /**
   * Dispatches to the typed comparison of the other operand.
   */
  @Override
  public boolean lessOrEqual(AbstractValue arg) throws XPathException {
    return arg.lessOrEqual(this);
  }

  /**
   * Dispatches to the typed comparison of the other operand.
   */
  @Override
  public boolean greaterThan(AbstractValue arg) throws XPathException {
    return arg.greaterThan(this);
  }

  /**
   * Dispatches to the typed comparison of the other operand.
   */
  @Override
  public boolean greaterOrEqual(AbstractValue arg) throws XPathException {
    return arg.greaterOrEqual(this);
  }

  /**
   * The typed overloads pass the argument first and this second to the shared comparison helpers.
   */
  @Override
  public boolean equal(BooleanValue arg) throws XPathException {
    return isEqual(arg, this);
  }

  @Override
  public boolean equal(NodeSetValue arg) throws XPathException {
    return isEqual(arg, this);
  }

  @Override
  public boolean equal(NumberValue arg) throws XPathException {
    return isEqual(arg, this);
  }

  @Override
  public boolean equal(XPathString arg) throws XPathException {
    return isEqual(arg, this);
  }

  @Override
  public boolean lessThan(BooleanValue arg) throws XPathException {
    return isLess(arg, this);
  }

  @Override
  public boolean lessThan(NodeSetValue arg) throws XPathException {
    return isLess(arg, this);
  }

  @Override
  public boolean lessThan(NumberValue arg) throws XPathException {
    return isLess(arg, this);
  }

  @Override
  public boolean lessThan(XPathString arg) throws XPathException {
    return isLess(arg, this);
  }

  @Override
  public boolean lessOrEqual(BooleanValue arg) throws XPathException {
    return isLessOrEqual(arg, this);
  }

  @Override
  public boolean lessOrEqual(NodeSetValue arg) throws XPathException {
    return isLessOrEqual(arg, this);
  }

  @Override
  public boolean lessOrEqual(NumberValue arg) throws XPathException {
    return isLessOrEqual(arg, this);
  }

  @Override
  public boolean lessOrEqual(XPathString arg) throws XPathException {
    return isLessOrEqual(arg, this);
  }

  @Override
  public boolean greaterThan(BooleanValue arg) throws XPathException {
    return isGreater(arg, this);
  }

  @Override
  public boolean greaterThan(NodeSetValue arg) throws XPathException {
    return isGreater(arg, this);
  }

  @Override
  public boolean greaterThan(NumberValue arg) throws XPathException {
    return isGreater(arg, this);
  }

  @Override
  public boolean greaterThan(XPathString arg) throws XPathException {
    return isGreater(arg, this);
  }

  @Override
  public boolean greaterOrEqual(BooleanValue arg) throws XPathException {
    return isGreaterOrEqual(arg, this);
  }

  @Override
  public boolean greaterOrEqual(NodeSetValue arg) throws XPathException {
    return isGreaterOrEqual(arg, this);
  }

  @Override
  public boolean greaterOrEqual(NumberValue arg) throws XPathException {
    return isGreaterOrEqual(arg, this);
  }

  @Override
  public boolean greaterOrEqual(XPathString arg) throws XPathException {
    return isGreaterOrEqual(arg, this);
  }
}
