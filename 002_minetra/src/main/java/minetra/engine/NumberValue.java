package minetra.engine;

/**
 * Internal representation of an XPath number value.
 */

public class NumberValue extends AbstractValue
{
	private double value;
	/**
	 * Constructor. Initializes the value of this number.
	 */
	public NumberValue(double number) throws XPathException
	{
		value = number;
	}

	@Override
	public short getType()
	{
		// Type code 4 identifies number values.
		return 4;
	}

	/**
	 * Gets the boolean value.
	 */
	@Override
	public boolean getBooleanValue() throws XPathException
	{
		// Both NaN and 0, including -0, are false.
		if (Double.isNaN(value)) {
			return false;
		} else if (value == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets the nodeset value. This will always throw an exception.
	 */
	@Override
	public XPathNodeIterator toSequence() throws XPathException
	{
		// A number cannot become a node set, so this always throws.
		throw new XPathException(6,
														 "INVALID CONVERSION TO NODESET TYPE");
	}

	/**
	 * Gets the number value, which is just the stored value.
	 */
	@Override
	public double getNumberValue() throws XPathException
	{
		return value;
	}

	/**
	 * Gets the string value: Infinity, -Infinity and NaN for the special
	 * values, no fraction for whole numbers.
	 */
	@Override
	public String getStringValue() throws XPathException
	{
		if (value == Double.POSITIVE_INFINITY) {
			return "Infinity";
		} else if (value == Double.NEGATIVE_INFINITY) {
			return "-Infinity";
		} else if (Double.isNaN(value)) {
			return "NaN";
		} else if (value == (int) value) {
			return Integer.toString((int) value);
		}
		// Other values use Java formatting, so 1e21 gives "1.0E21" and 0.5 gives "0.5".
		return Double.toString(value);
	}

	/**
	 * Compares equality of this number and the specified value, dispatching
	 * on the type of the specified value.
	 */
	@Override
	public boolean equalTo(AbstractValue arg) throws XPathException
	{
		// Double dispatch: arg is called with this, so the overload for NumberValue on arg's class
		// does the comparison.
		return arg.equal(this);
	}

	/**
	 * Tells if this number is less than the specified value, dispatching on
	 * the type of the specified value.
	 */
	@Override
	public boolean lessThan(AbstractValue arg) throws XPathException
	{
		// The dispatch passes this to arg.lessThan, so the receiver is the right-hand side;
		// isLess(arg, this) then orders the two values.
		return arg.lessThan(this);
	}

	/**
	 * Tells if this number is less than or equal to the specified value,
	 * dispatching on the type of the specified value.
	 */
	@Override
	public boolean lessOrEqual(AbstractValue arg) throws XPathException
	{
		return arg.lessOrEqual(this);
	}

	/**
	 * Tells if this number is greater than the specified value, dispatching
	 * on the type of the specified value.
	 */
	@Override
	public boolean greaterThan(AbstractValue arg) throws XPathException
	{
		return arg.greaterThan(this);
	}

	/**
	 * Tells if this number is greater than or equal to the specified value,
	 * dispatching on the type of the specified value.
	 */
	@Override
	public boolean greaterOrEqual(AbstractValue arg) throws XPathException
	{
		return arg.greaterOrEqual(this);
	}

	/**
	 * Compares inequality of this number and the specified value, as the
	 * negation of equalTo.
	 */
	@Override
	public boolean notEqualTo(AbstractValue arg) throws XPathException
	{
		// Defined as the negation of equalTo, so a comparison involving NaN is notEqual.
		if (equalTo(arg)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equal(BooleanValue arg) throws XPathException
	{
		// Argument order is (other, this), matching the swap that the dispatch performs.
		return isEqual(arg, this);
	}

	@Override
	public boolean equal(NodeSetValue arg) throws XPathException
	{
		return isEqual(arg, this);
	}

	@Override
	public boolean equal(NumberValue arg) throws XPathException
	{
		return isEqual(arg, this);
	}

	@Override
	public boolean equal(XPathString arg) throws XPathException
	{
		return isEqual(arg, this);
	}

	@Override
	public boolean lessThan(BooleanValue arg) throws XPathException
	{
		return isLess(arg, this);
	}

	@Override
	public boolean lessThan(NodeSetValue arg) throws XPathException
	{
		return isLess(arg, this);
	}

	@Override
	public boolean lessThan(NumberValue arg) throws XPathException
	{
		return isLess(arg, this);
	}

	@Override
	public boolean lessThan(XPathString arg) throws XPathException
	{
		return isLess(arg, this);
	}

	@Override
	public boolean lessOrEqual(BooleanValue arg) throws XPathException
	{
		return isLessOrEqual(arg, this);
	}

	@Override
	public boolean lessOrEqual(NodeSetValue arg) throws XPathException
	{
		return isLessOrEqual(arg, this);
	}

	@Override
	public boolean lessOrEqual(NumberValue arg) throws XPathException
	{
		return isLessOrEqual(arg, this);
	}

	@Override
	public boolean lessOrEqual(XPathString arg) throws XPathException
	{
		return isLessOrEqual(arg, this);
	}

	@Override
	public boolean greaterThan(BooleanValue arg) throws XPathException
	{
		return isGreater(arg, this);
	}

	@Override
	public boolean greaterThan(NodeSetValue arg) throws XPathException
	{
		return isGreater(arg, this);
	}

	@Override
	public boolean greaterThan(NumberValue arg) throws XPathException
	{
		return isGreater(arg, this);
	}

	@Override
	public boolean greaterThan(XPathString arg) throws XPathException
	{
		return isGreater(arg, this);
	}

	@Override
	public boolean greaterOrEqual(BooleanValue arg) throws XPathException
	{
		return isGreaterOrEqual(arg, this);
	}

	@Override
	public boolean greaterOrEqual(NodeSetValue arg) throws XPathException
	{
		return isGreaterOrEqual(arg, this);
	}

	@Override
	public boolean greaterOrEqual(NumberValue arg) throws XPathException
	{
		return isGreaterOrEqual(arg, this);
	}

	@Override
	public boolean greaterOrEqual(XPathString arg) throws XPathException
	{
		return isGreaterOrEqual(arg, this);
	}

}
