/*
 * Holds one fixed boolean as an XPath value, which converts to the number 1 or 0 and to the string
 * "true" or "false", and refuses conversion to a node set. Comparisons use double dispatch. Each
 * generic operator that takes an AbstractValue calls the same operator on its argument and passes
 * this, so the argument's own class picks the typed overload. When this value is the right
 * operand, each typed overload here calls the shared helper as (arg, this), which keeps the
 * original left operand first.
 */
package minetra.engine;

/**
 * This class represents a boolean type.
 */
public class BooleanValue extends AbstractValue {
    /**
     * Set once by the constructor and never changed, so each conversion and comparison reads the
     * same value.
     */
    private boolean value;

    public BooleanValue(boolean aBoolean) throws XPathException {
        super();
        value = aBoolean;
    }

    @Override
    public short getType() {
        // Type code that identifies the boolean kind to callers of getType.
        return 2;
    }

    @Override
    public boolean getBooleanValue() throws XPathException {
        return value;
    }

    @Override
    public XPathNodeIterator toSequence() throws XPathException {
        // A boolean has no node-set form, so this always fails with error code 6 instead of
        // returning an empty sequence.
        throw new XPathException(6,
                "INVALID CONVERSION TO NODESET TYPE");
    }

    @Override
    public double getNumberValue() throws XPathException {
        // The numeric form is exactly 1 or 0, never another number.
        return value ? 1d : 0d;
    }

    @Override
    public String getStringValue() throws XPathException {
        return value ? "true" : "false";
    }

    @Override
    public boolean equalTo(AbstractValue arg) throws XPathException {
        // Equality is sent to arg.equal(this), so the argument's class runs the overload for
        // BooleanValue. For example, number.equal(BooleanValue) decides how a boolean compares
        // with a number.
        return arg.equal(this);
    }

    /**
     * Each comparison dispatches to the same operator on the argument, whose typed overload
     * compares this (on the left) with the argument.
     */
    @Override
    public boolean notEqualTo(AbstractValue arg) throws XPathException {
        // Inequality is the negation of equalTo rather than a separate dispatch, so it always
        // takes the same path as equality.
        return equalTo(arg) ? false : true;
    }

    @Override
    public boolean lessThan(AbstractValue arg) throws XPathException {
        // This works only if every AbstractValue subclass supplies a lessThan overload for
        // BooleanValue, because the argument's overload does the real comparison.
        return arg.lessThan(this);
    }

    @Override
    public boolean lessOrEqual(AbstractValue arg) throws XPathException {
        return arg.lessOrEqual(this);
    }

    @Override
    public boolean greaterThan(AbstractValue arg) throws XPathException {
        return arg.greaterThan(this);
    }

    @Override
    public boolean greaterOrEqual(AbstractValue arg)
            throws XPathException {
        return arg.greaterOrEqual(this);
    }

    @Override
    public boolean equal(BooleanValue arg) throws XPathException {
        // Reached when another value calls equal with this boolean on the right. arg is the
        // original left operand, so it goes first to isEqual.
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
        // As with equality, arg is the left operand of the original lessThan call, so isLess(arg,
        // this) tests arg < this and not the reverse.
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
