/*
 * Defines the common contract for XPath values. Each subclass reports a type, converts itself to a
 * boolean, number, string or node sequence, and answers the six comparisons. Comparisons come in
 * two layers: a general form that takes any AbstractValue, and overloads for each concrete operand
 * class (BooleanValue, NodeSetValue, NumberValue, XPathString). This lets a subclass choose the
 * rule for the exact pair of operand types. Arithmetic is shared here and works only on the
 * numeric conversions of both operands.
 */
package minetra.engine;

abstract public class AbstractValue extends ComparisonOperators {

    public abstract short getType();

    public abstract boolean getBooleanValue() throws XPathException;

    public abstract XPathNodeIterator toSequence() throws XPathException;

    public abstract double getNumberValue() throws XPathException;

    public abstract String getStringValue() throws XPathException;

    public abstract boolean equalTo(AbstractValue rightOp) throws XPathException;

    public abstract boolean notEqualTo(AbstractValue rightOp) throws XPathException;

    public abstract boolean lessThan(AbstractValue rightOp) throws XPathException;

    public abstract boolean lessOrEqual(AbstractValue rightOp) throws XPathException;

    public abstract boolean greaterThan(AbstractValue rightOp) throws XPathException;

    public abstract boolean greaterOrEqual(AbstractValue rightOp) throws XPathException;

    public abstract boolean equal(BooleanValue rightOp) throws XPathException;

    public abstract boolean equal(NodeSetValue rightOp) throws XPathException;

    public abstract boolean equal(NumberValue rightOp) throws XPathException;

    public abstract boolean equal(XPathString rightOp) throws XPathException;

    public abstract boolean lessThan(BooleanValue rightOp) throws XPathException;

    public abstract boolean lessThan(NodeSetValue rightOp) throws XPathException;

    public abstract boolean lessThan(NumberValue rightOp) throws XPathException;

    public abstract boolean lessThan(XPathString rightOp) throws XPathException;

    public abstract boolean lessOrEqual(BooleanValue rightOp) throws XPathException;

    public abstract boolean lessOrEqual(NodeSetValue rightOp) throws XPathException;

    public abstract boolean lessOrEqual(NumberValue rightOp) throws XPathException;

    public abstract boolean lessOrEqual(XPathString rightOp) throws XPathException;

    public abstract boolean greaterThan(BooleanValue rightOp) throws XPathException;

    public abstract boolean greaterThan(NodeSetValue rightOp) throws XPathException;

    public abstract boolean greaterThan(NumberValue rightOp) throws XPathException;

    public abstract boolean greaterThan(XPathString rightOp) throws XPathException;

    public abstract boolean greaterOrEqual(BooleanValue rightOp) throws XPathException;

    public abstract boolean greaterOrEqual(NodeSetValue rightOp) throws XPathException;

    public abstract boolean greaterOrEqual(NumberValue rightOp) throws XPathException;

    public abstract boolean greaterOrEqual(XPathString rightOp) throws XPathException;

    /**
     * Both operands go through getNumberValue, so the result follows Java double rules; NaN in
     * either operand yields NaN.
     */
    public double add(AbstractValue rightOp) throws XPathException {
        return getNumberValue() + rightOp.getNumberValue();
    }

    public double subtract(AbstractValue rightOp) throws XPathException {
        return getNumberValue() - rightOp.getNumberValue();
    }

    public double multiply(AbstractValue rightOp) throws XPathException {
        return getNumberValue() * rightOp.getNumberValue();
    }

    /**
     * Division by zero does not throw under IEEE double rules: 1 divided by 0 gives Infinity, and
     * 0 divided by 0 gives NaN.
     */
    public double divide(AbstractValue rightOp) throws XPathException {
        return getNumberValue() / rightOp.getNumberValue();
    }

    /**
     * Java's % on doubles keeps the sign of the left operand, so 5 mod -2 gives 1 and -5 mod 2
     * gives -1. A zero right operand gives NaN.
     */
    public double modulo(AbstractValue rightOp) throws XPathException {
        return getNumberValue() % rightOp.getNumberValue();
    }

}
