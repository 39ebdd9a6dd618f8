package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Base class for numeric atomic values, which always report themselves as numbers.
 */
public abstract class NumericValue extends AbstractAtomicValue {

	/**
	 * Both constructors leave all state to AbstractAtomicValue; this class adds no fields.
	 */
	public NumericValue(TypeInfo schemaTypeInfo) {
		super(schemaTypeInfo);
	}

	public NumericValue() {
	}

	@Override
	public NumericValue getNumericValue() {
		return this;
	}

	@Override
	public boolean isNumber() {
		return true;
	}

	@Override
	public int compareWithCollator(XQueryValue v, Collator collator) {
		if (v.isNumber()) {
			// Numbers are compared as doubles, so integers above 2^53 that differ by 1 can compare
			// as equal.
			return compareNumeric(v.toNumericValue());
		} else {
			return super.compareWithCollator(v, collator);
		}
	}

	/**
	 * Double.compare puts NaN above every other value, equal to itself, and -0.0 below 0.0.
	 */
	public int compareNumeric(NumericValue other) {
		return Double.compare(asDouble(), other.asDouble());
	}

	@Override
	public boolean isComparableWith(short operator, short otherType) {
		// The operator is ignored; only the other type code decides.
		return otherType == getTypeCode() || otherType == 304 || otherType == 302
				|| otherType == 305 || otherType == 303;
	}

	@Override
	public XQueryValue integerDivide(SourceInfo info, XQueryValue v) {
		// Rejects a zero divisor (FOAR0001) and a NaN divisor (FOAR0002) before dividing. The
		// quotient is then reduced to an integer.
		checkOperand(info, v, "Integer divide");
		if (v.toNumericValue().isZero()) {
			throw new MinetraXQueryErrorException(info, "FOAR0001", "Division by zero");
		}
		if (v.toNumericValue().isNaN()) {
			throw new MinetraXQueryErrorException(info, "FOAR0002", "Integer division by NaN");
		}
		return new IntegerValue(divide(info, v).asInteger());
	}

	@Override
	public NumericValue toNumericValue() {
		return this;
	}

	public abstract XQueryValue floor();

	public abstract XQueryValue ceiling();

	public abstract XQueryValue round();

	public abstract XQueryValue roundHalfToEven();

	public abstract XQueryValue roundHalfToEvenWithPrecision(BigInteger precision);

	/** The value as an int when it is whole, otherwise 0. */
	public abstract int toInt();

	public abstract int roundUp();

	public abstract int roundDown();

	public abstract XQueryValue abs();

	public abstract boolean isZero();

	/**
	 * False here, so only subclasses that override this can be NaN.
	 */
	public boolean isNaN() {
		return false;
	}

}
