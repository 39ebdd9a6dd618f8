/*
 * Abstract two-argument operation that merges two values into one, possibly raising an XPath
 * error.
 */
package minetra.engine;

public abstract class BinaryOperator {

	public abstract AbstractValue combine(AbstractValue v1, AbstractValue v2) throws XPathException;
}
