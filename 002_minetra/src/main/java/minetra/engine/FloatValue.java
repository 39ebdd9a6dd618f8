/*
 * Represents an xs:float atomic value around a single immutable float and implements its
 * conversions, string form, arithmetic and rounding. Arithmetic dispatches on the other operand's
 * type code: codes 302, 304 and 305 stay in float arithmetic, codes 303, 347 and 349 widen both
 * sides to double and yield a DoubleAtomicValue, and anything else raises XPTY0004. Rounding
 * converts to BigDecimal through the float's shortest decimal string, rounds there and converts
 * back, restoring negative zero, which BigDecimal cannot hold.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.w3c.dom.TypeInfo;

public class FloatValue extends FloatingPointValue {
    private final float value;
    /**
     * Compared with Float.equals, which tells -0.0f from 0.0f by bit pattern, unlike ==.
     */
    private static final Float NEG_ZERO = Float.valueOf(-0.0f);

    public FloatValue(float v) {
        value = v;
    }

    public FloatValue(String v) {
        value = CollationFactory.parseFloat(v);
    }

    public FloatValue(TypeInfo schemaTypeInfo, String v) {
        super(schemaTypeInfo);
        value = CollationFactory.parseFloat(v);
    }

    public short getNodeType() {
        return 302;
    }

    public short getTypeCode() {
        return 302;
    }

    @Override
    public boolean asBoolean() {
        // NaN and both zeros are false; every other value, infinities included, is true.
        return value != 0 && !Float.isNaN(value);
    }

    @Override
    public float asFloat() {
        return value;
    }

    @Override
    public double asDouble() {
        // Going through the decimal string gives the short value, e.g. 0.1f becomes 0.1 rather
        // than 0.10000000149011612.
        return Double.parseDouble(Float.toString(value));
    }

    @Override
    public BigDecimal asDecimal() {
        // String conversion needed to get pretty decimal results
        BigDecimal res = new BigDecimal(Float.toString(value));
        return res;
    }

    @Override
    public String toString() {
        // The == test matches both zeros and the NEG_ZERO check then picks the sign. Magnitudes
        // from 0.000001 up to below 1000000 are written as plain decimals with trailing zeros
        // removed, e.g. 2.50f gives 2.5; other values go to CollationFactory.floatToString.
        if (value == 0.0f)
            if (NEG_ZERO.equals(value))
                return "-0";
            else
                return "0";
        else if (value == Float.POSITIVE_INFINITY)
            return "INF";
        else if (value == Float.NEGATIVE_INFINITY)
            return "-INF";
        else if ((Math.abs(value) >= 0.000001f && Math.abs(value) < 1000000f)) {
            return CollationFactory.decimalToString(CollationFactory.stripTrailingZeros(asDecimal()));
        } else
            return CollationFactory.floatToString(value);
    }

    @Override
    public int toInt() {
        final int i = (int) value;
        // Non-integral values give 0, e.g. 2.5f returns 0 while 3.0f returns 3; NaN also casts to
        // 0.
        if (value == i)
            return i;
        else
            return 0;
    }

    @Override
    public int roundUp() {
        return (int) Math.ceil(value);
    }

    @Override
    public int roundDown() {
        // The cast truncates toward zero, so -2.5f gives -2.
        return (int) value;
    }

    @Override
    public XQueryValue add(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() + v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleAtomicValue(asDouble() + v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Plus on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public XQueryValue subtract(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() - v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleAtomicValue(asDouble() - v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Minus on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }


    @Override
    public XQueryValue multiply(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() * v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleAtomicValue(asDouble() * v.asDouble());
            case 345:
            case 346:
                // For codes 345 and 346 the operation is handed to the other operand with this
                // value as its argument.
                return v.multiply(info, this);
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Multiply on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public XQueryValue divide(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() / v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleAtomicValue(asDouble() / v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Divide on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public XQueryValue integerDivide(SourceInfo info, XQueryValue v) {
        // Infinite or NaN dividends are rejected with FOAR0002 before the inherited integer
        // division runs.
        if (Float.isInfinite(value))
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being infinite");
        else if (isNaN())
            throw new MinetraXQueryTypeException(info, "FOAR0002", "Integer division with dividend being NaN");
        return super.integerDivide(info, v);
    }

    @Override
    public XQueryValue typedModulo(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
            case 302:
            case 304:
            case 305:
                return new FloatValue(asFloat() % v.asFloat());
            case 303:
            case 347:
            case 349:
                return new DoubleAtomicValue(asDouble() % v.asDouble());
            default:
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Mod on incompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public XQueryValue abs() {
        return new FloatValue(Math.abs(value));
    }

    @Override
    public XQueryValue floor() {
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_FLOOR);
    }

    @Override
    public XQueryValue ceiling() {
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_CEILING);
    }

    @Override
    public XQueryValue round() {
        // Both branches send ties toward positive infinity: 2.5 rounds to 3, and -2.5 under
        // half-down rounds to -2.
        if (value < 0) {
            return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_UP);
        }
    }

    @Override
    public XQueryValue roundHalfToEven() {
        return roundWithMode(BigInteger.ZERO, BigDecimal.ROUND_HALF_EVEN);
    }

    @Override
    public XQueryValue roundHalfToEvenWithPrecision(BigInteger precision) {
        return roundWithMode(precision, BigDecimal.ROUND_HALF_EVEN);
    }

    private XQueryValue roundWithMode(BigInteger precision, int roundingMode) {
        // Infinities and NaN have no BigDecimal form and are returned unchanged.
        if (Float.isInfinite(value) || Float.isNaN(value))
            return this;
        BigDecimal bigDecimal = asDecimal();
        if (precision.signum() != -1) {
            bigDecimal = bigDecimal.setScale(precision.intValue(), roundingMode);
        } else {
            // A negative precision rounds to a power of ten: for -2 and 1234.5, dividing by 100
            // keeps scale 1 and gives 12.3 under half-even, setScale(0) gives 12, and multiplying
            // back yields 1200.
            BigDecimal tenPowReqZeros = new BigDecimal(BigInteger.valueOf(10).pow(-1 * precision.intValue()));
            bigDecimal = bigDecimal.divide(tenPowReqZeros, roundingMode);
            bigDecimal = bigDecimal.setScale(0, roundingMode);
            bigDecimal = bigDecimal.multiply(tenPowReqZeros);
        }
        float result = bigDecimal.floatValue();
        // BigDecimal has no negative zero, so in half-even mode a zero result from a negative or
        // -0 input is negated to -0.0f, e.g. -0.3 rounds to -0.
        if (roundingMode == BigDecimal.ROUND_HALF_EVEN && result == 0.0f && (this.value < 0 || NEG_ZERO.equals(this.value)))
            result = -result;
        return new FloatValue(result);
    }

    public String getXQueryTypeName() {
        return "xs:float";
    }

    @Override
    public boolean isZero() {
        return (value == 0.0f || NEG_ZERO.equals(value));
    }

    @Override
    public boolean isNaN() {
        return Float.isNaN(value);
    }
}
