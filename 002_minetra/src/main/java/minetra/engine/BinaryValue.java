package minetra.engine;

import com.ibm.icu.text.Collator;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An untyped atomic value
 */
public class BinaryValue extends AbstractAtomicValue {

    private String value;

    public BinaryValue(String s) {
        value = s;
    }

    public short getNodeType() {
        return 347;
    }

    public short getTypeCode() {
        return 347;
    }

    @Override
    public AnyUriValue getAnyUriValue() {
        return new AnyUriValue(value);
    }

    /**
     * Every conversion parses the stored text anew on each call; nothing is cached.
     */
    @Override
    public boolean asBoolean() {
        return CollationFactory.parseBoolean(asString());
    }

    @Override
    public float asFloat() {
        return CollationFactory.parseFloat(asString());
    }

    @Override
    public double asDouble() {
        return CollationFactory.parseDouble(asString());
    }

    @Override
    public BigDecimal asDecimal() {
        return CollationFactory.parseDecimal(asString());
    }

    @Override
    public BigInteger asInteger() {
        return CollationFactory.parseInteger(asString());
    }

    @Override
    public long asLong() {
        return CollationFactory.parseLong(asString());
    }

    @Override
    public int asInt() {
        return CollationFactory.parseInt(asString());
    }

    /**
     * The date, time and duration accessors likewise build a new value from the text on every
     * call.
     */
    @Override
    public DateTimeValue getDateTimeValue() {
        return new DateTimeValue(asString());
    }

    @Override
    public DateValue getDateValue() {
        return new DateValue(asString());
    }

    @Override
    public TimeValue getTimeValue() {
        return new TimeValue(asString());
    }

    @Override
    public GDayValue getGDayValue() {
        return new GDayValue(asString());
    }

    @Override
    public GMonthDayValue getGMonthDayValue() {
        return new GMonthDayValue(asString());
    }

    @Override
    public GMonthValue getGMonthValue() {
        return new GMonthValue(asString());
    }

    @Override
    public GYearMonthValue getGYearMonthValue() {
        return new GYearMonthValue(asString());
    }

    @Override
    public GYearValue getGYearValue() {
        return new GYearValue(asString());
    }

    @Override
    public DurationValue getDurationValue() {
        return new DurationValue(asString());
    }

    @Override
    public YearMonthDuration getYearMonthDuration() {
        return new YearMonthDuration(asString());
    }

    @Override
    public DayTimeDuration getDayTimeDuration() {
        return new DayTimeDuration(asString());
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public BinaryValue getUntypedAtomicValue() {
        return this;
    }

    @Override
    public int compareWithCollator(XQueryValue v, Collator collator) {
        // Two values of type code 347 compare as strings. Without a collator this is UTF-16 code
        // unit order, so "B" sorts before "a" (66 < 97). With a collator the collator decides.
        // Other types go to the superclass.
        short type = v.getTypeCode();
        if (type == 347) {
            int cmp=0;
            String s1 = asString();
            String s2 = v.asString();
            if (collator == null) {
                cmp = s1.compareTo(s2);
            } else {
                cmp = collator.compare(s1, s2);
            }
            return cmp;
        }
        return super.compareWithCollator(v, collator);
    }


    /**
     * Returns the sum of this XQueryValue and another one
     * @param v the other XQueryValue
     * @return the sum of this value and another
     */
    @Override
    public XQueryValue add(SourceInfo info, XQueryValue v) {
        // Both operands are converted to double after checkOperand, so the result is always a
        // DoubleAtomicValue. For example, "1.5" plus 2 gives 3.5.
        checkOperand(info, v, "Plus");
        return new DoubleAtomicValue(asDouble() + v.asDouble());
    }

    /**
     * Return the difference of this and another value.
     * @param v the other XQueryValue
     * @return the difference of this and another XQueryValue
     */
    @Override
    public XQueryValue subtract(SourceInfo info, XQueryValue v) {
        checkOperand(info, v, "Minus");
        return new DoubleAtomicValue(asDouble() - v.asDouble());
    }

    /**
     * Returns the product of this and another XQueryValue
     * @param v the other XQueryValue
     * @return the product of this and another XQueryValue
     */
    @Override
    public XQueryValue multiply(SourceInfo info, XQueryValue v) {
        checkOperand(info, v, "Multiply");
        return new DoubleAtomicValue(asDouble() * v.asDouble());
    }

    /**
     * Return the quotient of this and another value.
     * @param v the other XQueryValue
     * @return the quotient of this and another XQueryValue
     */
    @Override
    public XQueryValue divide(SourceInfo info, XQueryValue v) {
        checkOperand(info, v, "Divide");
        // Double division never throws: 1 divided by 0 gives Infinity, and 0 divided by 0 gives
        // NaN.
        return new DoubleAtomicValue(asDouble() / v.asDouble());
    }

    /**
     * Return the integer quotient of this and another XQueryValue
     * @param v the other XQueryValue
     * @return the integer quotient of this and another XQueryValue
     */
    @Override
    public XQueryValue integerDivide(SourceInfo info, XQueryValue v) {
        checkOperand(info, v, "Integer divide");
        // BigInteger division truncates toward zero, so -7 and 2 give -3. A zero divisor makes
        // BigInteger throw ArithmeticException.
        return new IntegerValue(asInteger().divide(v.asInteger()));
    }

    /**
     * Return the remainder of this and another XQueryValue
     */
    @Override
    public XQueryValue typedModulo(SourceInfo info, XQueryValue v) {
        checkOperand(info, v, "Mod");
        // The double remainder takes the sign of the dividend, so -7 and 2 give -1.0. A zero
        // divisor gives NaN.
        return new DoubleAtomicValue(asDouble() % v.asDouble());
    }

    public String getXQueryTypeName() {
        return "xdt:untypedAtomic";
    }
}
