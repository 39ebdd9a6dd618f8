package minetra.engine;

/**
 * An XPathValue representing the XPath string type.
 */
public class XPathString extends AbstractValue {

    private String value;

    /**
     * create an XPathString object whose stringvalue is aString
     */
    public XPathString(String aString) throws XPathException {
        // A null argument becomes the empty string, so value is non-null after construction.
        if (aString != null) {
            value = aString;
        } else {
            value = "";
        }
    }

    /**
     * return the string value type
     */
    public short getType() {
        return 3;
    }

    /**
     * returns can be converted to boolean type value
     */
    public boolean getBooleanValue() throws XPathException {
        // Only the empty string is false; strings such as "false" or "0" are true.
        if (value == null) {
            return false;
        }
        if (value.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * returns can not be converted to nodeset type value
     */
    public XPathNodeIterator toSequence() throws XPathException {
        throw new XPathException(6,
                "INVALID CONVERSION TO NODESET TYPE");
    }

    /**
     * returns can be converted to number type value, NaN if no valid number
     * string
     */
    public double getNumberValue() throws XPathException {
        if (value == null) {
            return Double.NaN;
        }
        try {
            // Uses Java number syntax: surrounding whitespace is trimmed and forms like "1e3"
            // (1000.0), "NaN", "1d" and hex floats are accepted.
            double d = Double.parseDouble(value);
            // Infinite results, including overflow such as "1e400", are reported as NaN.
            if (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY) {
                return Double.NaN;
            } else {
                return d;
            }
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * returns can be converted to string type value
     */
    public String getStringValue() throws XPathException {
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    /**
     * a=b: the type of value will be overloading
     */
    public boolean equalTo(AbstractValue arg) throws XPathException {
        // Double dispatch: arg's XPathString overload runs with this as the left operand, the same
        // convention the overloads below follow.
        return arg.equal(this);
    }

    /**
     * a<b: the type of value will be overloading
     */
    public boolean lessThan(AbstractValue arg) throws XPathException {
        return arg.lessThan(this);
    }

    /**
     * a<=b: the type of value will be overloading
     */
    public boolean lessOrEqual(AbstractValue arg) throws XPathException {
        return arg.lessOrEqual(this);
    }

    /**
     * a>b: the type of value will be overloading
     */
    public boolean greaterThan(AbstractValue arg) throws XPathException {
        return arg.greaterThan(this);
    }

    /**
     * a>=b: the type of value will be overloading
     */
    public boolean greaterOrEqual(AbstractValue arg) throws XPathException {
        return arg.greaterOrEqual(this);
    }

    /**
     * a!=b
     */
    public boolean notEqualTo(AbstractValue arg) throws XPathException {
        // Defined as the plain negation of equalTo.
        if (equalTo(arg)) {
            return false;
        }
        return true;
    }

    /**
     * a=b with a is BooleanValue
     */
    public boolean equal(BooleanValue arg) throws XPathException {
        // The argument is passed first because it is the left operand of the comparison.
        return isEqual(arg, this);
    }

    /**
     * a=b with a is NodeSetValue
     */
    public boolean equal(NodeSetValue arg) throws XPathException {
        return isEqual(arg, this);
    }

    /**
     * a=b with a is NumberValue
     */
    public boolean equal(NumberValue arg) throws XPathException {
        return isEqual(arg, this);
    }

    /**
     * a=b with a is XPathString
     */
    public boolean equal(XPathString arg) throws XPathException {
        return isEqual(arg, this);
    }

    /**
     * a<b with a is BooleanValue
     */
    public boolean lessThan(BooleanValue arg) throws XPathException {
        return isLess(arg, this);
    }

    /**
     * a<b with a is NodeSetValue
     */
    public boolean lessThan(NodeSetValue arg) throws XPathException {
        return isLess(arg, this);
    }

    /**
     * a<b with a is NumberValue
     */
    public boolean lessThan(NumberValue arg) throws XPathException {
        return isLess(arg, this);
    }

    /**
     * a<b with a is XPathString
     */
    public boolean lessThan(XPathString arg) throws XPathException {
        return isLess(arg, this);
    }

    /**
     * a<=b with a is BooleanValue
     */
    public boolean lessOrEqual(BooleanValue arg) throws XPathException {
        return isLessOrEqual(arg, this);
    }

    /**
     * a<=b with a is NodeSetValue
     */
    public boolean lessOrEqual(NodeSetValue arg) throws XPathException {
        return isLessOrEqual(arg, this);
    }

    /**
     * a<=b with a is NumberValue
     */
    public boolean lessOrEqual(NumberValue arg) throws XPathException {
        return isLessOrEqual(arg, this);
    }

    /**
     * a<=b with a is XPathString
     */
    public boolean lessOrEqual(XPathString arg) throws XPathException {
        return isLessOrEqual(arg, this);
    }

    /**
     * a>b with a is BooleanValue
     */
    public boolean greaterThan(BooleanValue arg) throws XPathException {
        return isGreater(arg, this);
    }

    /**
     * a>b with a is NodeSetValue
     */
    public boolean greaterThan(NodeSetValue arg) throws XPathException {
        return isGreater(arg, this);
    }

    /**
     * a>b with a is NumberValue
     */
    public boolean greaterThan(NumberValue arg) throws XPathException {
        return isGreater(arg, this);
    }

    /**
     * a>b with a is XPathString
     */
    public boolean greaterThan(XPathString arg) throws XPathException {
        return isGreater(arg, this);
    }

    /**
     * a>=b with a is BooleanValue
     */
    public boolean greaterOrEqual(BooleanValue arg) throws XPathException {
        return isGreaterOrEqual(arg, this);
    }

    /**
     * a>=b with a is NodeSetValue
     */
    public boolean greaterOrEqual(NodeSetValue arg) throws XPathException {
        return isGreaterOrEqual(arg, this);
    }

    /**
     * a>=b with a is NumberValue
     */
    public boolean greaterOrEqual(NumberValue arg) throws XPathException {
        return isGreaterOrEqual(arg, this);
    }

    /**
     * a>=b with a is XPathString
     */
    public boolean greaterOrEqual(XPathString arg) throws XPathException {
        return isGreaterOrEqual(arg, this);
    }
}
