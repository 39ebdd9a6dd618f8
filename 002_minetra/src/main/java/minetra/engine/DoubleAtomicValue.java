/*
 * Wraps one Java double as an XQuery atomic value with type code 303. Each arithmetic operation
 * checks its operand and returns a new instance, leaving this one unchanged. Every rounding
 * function goes through roundTo, which works in BigDecimal. toString produces the XQuery forms,
 * including -0, INF and -INF.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

/**
 * Primitive type: double (64 bit float)
 * 
 */
public class DoubleAtomicValue extends FloatingPointValue {

    private double value;
    /**
     * Under == the value -0.0 equals 0.0, so Double.equals, which compares bit patterns, is what
     * tells negative zero apart.
     */
    private static final Double negativeZero = new Double(-0.0);

    public DoubleAtomicValue( double v ) {
        value = v;
    }

    public DoubleAtomicValue( String v ) {
        value = CollationFactory.parseDouble(v);
    }

    public DoubleAtomicValue( TypeInfo schemaTypeInfo, String v ) {
        super( schemaTypeInfo );
        value = CollationFactory.parseDouble(v);
    }

    public short getNodeType() {
        return 303;
    }

    public short getTypeCode() {
        return 303;
    }

    @Override
    public boolean asBoolean() {
        // 0, -0 and NaN are false; every other value, infinities included, is true.
        return !(value == 0 || Double.isNaN(value));
    }

    @Override
    public float asFloat() {
        return (float) value;
    }

    @Override
    public double asDouble() {
        return value;
    }

    @Override
    public BigDecimal asDecimal() {
        return BigDecimal.valueOf(value);
    }

    @Override
    public int toInt() {
        // Any value that is not an exact int gives 0: 2.5, NaN and 1e10 all return 0.
        final int i = (int) value;
        return ( value == i ? i : 0 );
    }

    @Override
    public int roundUp() {
        return (int) Math.ceil(value);
    }

    @Override
    public int roundDown() {
        // Truncates toward zero, so -2.7 gives -2, unlike a floor.
        return (int) value;
    }

    @Override
    public XQueryValue add( SourceInfo info, XQueryValue v ) {
        checkOperand(info, v, "Plus");
        return new DoubleAtomicValue(asDouble() + v.asDouble());
    }

    @Override
    public XQueryValue subtract( SourceInfo info, XQueryValue v ) {
        checkOperand(info, v, "Minus");
        return new DoubleAtomicValue(asDouble() - v.asDouble());
    }

    @Override
    public XQueryValue multiply( SourceInfo info, XQueryValue v ) {
        switch ( v.getTypeCode() ) {
            // For these two type codes the product is computed by the other operand, with this
            // passed as its argument.
            case 345:
            case 346:
                // must be done on other operand!
                return v.multiply( info, this);
            default:
                checkOperand(info, v, "Multiply");
                return new DoubleAtomicValue(asDouble() * v.asDouble());
        }
    }

    @Override
    public XQueryValue divide( SourceInfo info, XQueryValue v ) {
        checkOperand(info, v, "Divide");
        return new DoubleAtomicValue(asDouble() / v.asDouble());
    }

    @Override
    public XQueryValue integerDivide( SourceInfo info, XQueryValue v ) {
        // Infinite and NaN dividends are rejected with FOAR0002 before the superclass does the
        // division.
        if (Double.isInfinite(value)) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
        }
        if (isNaN()) {
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
        }
        return super.integerDivide(info, v);
    }

    @Override
    public XQueryValue typedModulo( SourceInfo info, XQueryValue v ) {
        checkOperand(info, v, "Mod");
        // Java's % keeps the dividend's sign: -7 mod 3 gives -1.
        return new DoubleAtomicValue(asDouble() % v.asDouble());
    }

    /**
     * Compute the absolute value
     * 
     * @return a new value with the sign removed
     */
    @Override
    public XQueryValue abs() {
        return new DoubleAtomicValue(Math.abs(value));
    }

    @Override
    public XQueryValue floor() {
        return roundTo(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    @Override
    public XQueryValue ceiling() {
        return roundTo(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    @Override
    public XQueryValue round() {
        // Negative values use HALF_DOWN, which rounds halves toward zero, so -2.5 and 2.5 both
        // move upward, to -2 and 3.
        if (value < 0) {
            return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
        }

    }

    @Override
    public XQueryValue roundHalfToEven() {
        return roundTo(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    public XQueryValue roundHalfToEvenWithPrecision( BigInteger precision ) {
        return roundTo(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    private XQueryValue roundTo( BigInteger precision, int roundingMode ) {
        // BigDecimal cannot hold infinities or NaN, so they are returned unchanged.
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return this;
        }

        BigDecimal val = asDecimal();
        // A non-negative precision counts decimal places: 3.14159 at precision 2 gives 3.14.
        if (precision.signum() != -1) {
            val = val.setScale(precision.intValue(), roundingMode);
        } else {
            // A negative precision rounds to a power of ten: 1250 at -2 is divided to 12.5,
            // rounded half-even to 12 and multiplied back to 1200. Division by a power of ten
            // always terminates, so BigDecimal.divide does not throw.
            BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
            val = val.divide(tenPowReqZeros);
            val = val.setScale(0, roundingMode);
            val = val.multiply(tenPowReqZeros);
        }

        double result = val.doubleValue();
        // Only the half-even modes restore the sign; ceiling and round leave a zero result
        // positive.
        if (roundingMode == BigDecimal.ROUND_HALF_EVEN && result == 0.0 && (this.value < 0.0 || negativeZero.equals(this.value))) {
            // a negative value rounded to zero becomes -0
            result = -result;
        }
        return new DoubleAtomicValue(result);
    }

    @Override
    public String toString() {
        if (value == 0) {
            if (negativeZero.equals(value)) {
                return "-0";
            } else {
                return "0";
            }
        } else if (value == Double.POSITIVE_INFINITY) {
            return "INF";
        } else if (value == Double.NEGATIVE_INFINITY) {
            return "-INF";

        } else if (Math.abs(value) >= 1E-6 && Math.abs(value) < 1E6) {
            // take the easy way to make a non E string ...

            return CollationFactory.decimalToString(asDecimal());
        } else {
            // Magnitudes below 1E-6 or at least 1E6 land here, and so does NaN, because every
            // comparison with NaN is false.
            return CollationFactory.doubleToString(value);
        }
    }

    public String getXQueryTypeName() {
        return "xs:double";
    }

    @Override
    public boolean isZero() {
        return value == 0.0 || negativeZero.equals(value);
    }

    @Override
    public boolean isNaN() {
        return Double.isNaN(value);
    }

}
