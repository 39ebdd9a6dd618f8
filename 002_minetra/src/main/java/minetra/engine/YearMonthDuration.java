/*
 * Represents an xs:yearMonthDuration as a years and months pair. The parsing constructor, add and
 * multiplyBy keep the pair normalized, so months stays within -11..11 and shares the sign of
 * years. Arithmetic dispatches on the other operand's type code. Same-type durations are added or
 * subtracted on a copy, numeric operands scale a copy through multiplyBy, and type codes 337 and
 * 339 are handed to the other value's add. The helpers add, negate and normalize mutate in place
 * and return this, so the XQuery operations here copy first to leave their operands unchanged.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

public class YearMonthDuration extends AbstractDurationValue {

    /** The (normalized) years component. */
    private int years;

    /** The (normalized) months component. */
    private int months;

    public YearMonthDuration(String content) {
        this(null, content);
    }

    public YearMonthDuration(int years, int months) {
        super();
        this.years = years;
        this.months = months;
    }

    public YearMonthDuration(TypeInfo typeInfo, String content) {
        super(typeInfo);
        // The negative flag is applied after both parts are read, so both fields change sign
        // together. normalize then folds months above 11 into years; for example, P1Y14M becomes 2
        // years 2 months.
        final DateTimeParser parser = parseDateTime(content);
        years = parser.year;
        months = parser.month;

        if (parser.negative)
            negate();

        normalize();
    }

    public short getNodeType() {
        return 345;
    }

    public String getXQueryTypeName() {
        return "xs:yearMonthDuration";
    }

    /**
     * Returns the years part of this duration.
     */
    public int getYear() {
        return years;
    }

    /**
     * Returns the months part of this duration.
     */
    public int getMonth() {
        return months;
    }

    public boolean isNegative() {
        // A negative value in either field counts as negative; in normalized values both fields
        // share one sign.
        return (years < 0) || (months < 0);
    }

    public boolean isZero() {
        return years == 0 && months == 0;
    }

    @Override
    public DayTimeDuration getDayTimeDuration() {
        // Converts through a full DurationValue whose day and time parts are zero.
        return new DurationValue(years, months, 0, 0, 0, 0, 0).getDayTimeDuration();
    }

    @Override
    public DurationValue getDurationValue() {
        return new DurationValue(years, months, 0, 0, 0, 0, 0);
    }

    @Override
    public YearMonthDuration getYearMonthDuration() {
        return this;
    }

    @Override
    public XQueryValue add(SourceInfo sourceInfo, XQueryValue x) {

        switch ( x.getTypeCode() ) {

        case 337:
        case 339:
            // The other value's add handles these types, with this duration as the operand.
            return x.add(sourceInfo, this);

        case 345:
            // Adds on a copy so neither operand changes. For example, P1Y8M plus P7M gives 27
            // months, which normalizes to 2 years 3 months.
            return copy().add(x.getYearMonthDuration());

        default:
            return super.add(sourceInfo, x);

        }
    }

    @Override
    public XQueryValue subtract(SourceInfo sourceInfo, XQueryValue x) {

        switch ( x.getTypeCode() ) {

        case 345:
            // Subtraction is addition of a negated copy of the right operand, and the copy keeps
            // the argument intact.
            return copy().add(x.getYearMonthDuration().copy().negate());

        default:
            return super.subtract(sourceInfo, x);

        }
    }


    @Override
    public XQueryValue multiply(SourceInfo sourceInfo, XQueryValue x) {
        switch ( x.getTypeCode() ) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            final YearMonthDuration ymd = copy();
            ymd.multiplyBy(sourceInfo, x.asDouble());
            return ymd;
        default:
            return super.multiply(sourceInfo, x);
        }
    }


    @Override
    public XQueryValue divide(SourceInfo sourceInfo, XQueryValue x) {
        switch ( x.getTypeCode() ) {
        case 302:
        case 303:
        case 304:
        case 305:
        case 347:
        case 349:
            // A zero divisor is rejected before conversion to double, so 0 never reaches 1.0 /
            // divisor.
            if (x.toNumericValue().isZero()) {
                throw new MinetraXQueryErrorException(sourceInfo, "FODT0002", "Division by zero");
            }
            final YearMonthDuration ymd = copy();
            final double divisor = x.asDouble();
            if (Double.isNaN(divisor)) {
                throw new MinetraXQueryErrorException(sourceInfo, "FOCA0005", "Division of a " + getXQueryTypeName() + " by NaN");
            }
            // Division becomes multiplication by the reciprocal, rounded to whole months in
            // multiplyBy. For example, P1Y divided by 5 gives 12 * 0.2 = 2.4, which rounds to 2
            // months.
            ymd.multiplyBy(sourceInfo, 1.0 / divisor);
            return ymd;
        case 345:
            final YearMonthDuration durationDivisor = x.getYearMonthDuration();
            if (durationDivisor.toSeconds().signum() == 0) {
                throw new MinetraXQueryErrorException(sourceInfo, "FODT0002", "Division by zero");
            }
            // Both sides use the same 30-day month in toSeconds, so the quotient equals the ratio
            // of total months. It is computed at scale 100 with half-up rounding, so P1Y divided
            // by P5M gives 2.4 padded to 100 decimal places.
            return new DecimalValue(toSeconds().divide(durationDivisor.toSeconds(), 100 , BigDecimal.ROUND_HALF_UP));
        default:
            return super.divide(sourceInfo, x);
        }
    }

    public YearMonthDuration add(YearMonthDuration duration) {
        years += duration.getYear();
        months += duration.getMonth();
        normalize();
        return this;
    }

    public YearMonthDuration negate() {
        years = -years;
        months = -months;
        return this;
    }

    public YearMonthDuration normalize() {
        // The local months shadows the field. Java division and remainder truncate toward zero, so
        // -14 total months gives -1 year and -2 months, and both parts keep one sign. years * 12
        // is int arithmetic and wraps once years exceeds about 178 million.
        final int months = (years * 12 + this.months);
        this.years = months / 12;
        this.months = months % 12;
        return this;
    }

    public YearMonthDuration copy() {
        return new YearMonthDuration(years, months);
    }

    /**
     * Compares years first, then months, which gives the true order only when both values are
     * normalized.
     */
    public int compareTo(YearMonthDuration other) {
        if (years < other.years)
            return -1;
        if (years > other.years)
            return 1;
        if (months < other.months)
            return -1;
        if (months > other.months)
            return 1;
        return 0;
    }

    @Override
    public String toString() {
        // A zero duration prints P0M. Otherwise the sign is printed once and each part as its
        // absolute value, so -1 year -2 months prints -P1Y2M.
        if (years == 0 && months == 0) return "P0M";

        final StringBuilder result = new StringBuilder(12);

        if (isNegative())
            result.append('-');

        result.append('P');

        if (years != 0)
            result.append(Math.abs(years)).append('Y');

        if (months != 0)
            result.append(Math.abs(months)).append('M');

        return result.toString();
    }

    public BigDecimal toSeconds() {
        // One month counts as 30 days, or 2,592,000 seconds, so P1Y gives 31,104,000 seconds.
        BigDecimal seconds = BigDecimal.valueOf(years * 12);
        seconds = seconds.add(BigDecimal.valueOf(months));
        seconds = seconds.multiply(BigDecimal.valueOf(86400L * 30));
        return seconds;
    }

    private void multiplyBy(SourceInfo sourceInfo, double v) {
        // NaN and infinite factors are rejected first; without these checks, Math.round would turn
        // NaN into 0 months and infinity into Long.MAX_VALUE.
        if (Double.isNaN(v)) {
            throw new MinetraXQueryErrorException(sourceInfo, "FOCA0005", "Multiplication of a " + getXQueryTypeName() + " with NaN");
        }
        if (Double.isInfinite(v)) {
            throw new MinetraXQueryErrorException(sourceInfo, "FODT0002", "Multiplication of a " + getXQueryTypeName() + " with INF");
        }
        // Scales the total months and rounds to the nearest whole month, with halves going up; P1M
        // times 1.5 gives 2 months. The total is then split back with truncating division, so the
        // result is normalized.
        long ms = (years * 12 + months);
        ms = Math.round(ms * v);
        years = (int) (ms / 12L);
        months = (int) (ms % 12L);
    }
}
