package minetra.engine;

import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Base for floating point values. Comparison goes through asDouble, and the integer conversions go
 * through asDecimal.
 */
public abstract class FloatingPointValue extends NumericValue {
    public FloatingPointValue(TypeInfo schemaTypeInfo) {
        super(schemaTypeInfo);
    }

    public FloatingPointValue() {
    }

    @Override
    public int compareNumeric(NumericValue other) {
        // Every comparison goes through double values, so large integers or decimals can compare
        // as equal once converted.
        double d1 = asDouble();
        double d2 = other.asDouble();
        // Two NaN values compare as 1, not 0, so NaN is never equal to itself under this ordering.
        if (Double.isNaN(d1) && Double.isNaN(d2)) {
            return 1;
        } else {
            // Double.compare orders -0.0 before 0.0 and puts NaN above every other value,
            // including positive infinity.
            return Double.compare(d1, d2);
        }
    }

    @Override
    public BigInteger asInteger() {
        // Truncates toward zero through the decimal form; asLong and asInt keep only the low-order
        // bits when the value does not fit.
        return asDecimal().toBigInteger();
    }

    @Override
    public long asLong() {
        return asInteger().longValue();
    }

    @Override
    public int asInt() {
        return asInteger().intValue();
    }
}
