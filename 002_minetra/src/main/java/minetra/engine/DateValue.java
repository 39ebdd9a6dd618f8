/*
 * Represents an xs:date value. It is built either from separate year, month and day fields with
 * time-zone flags, or by parsing text with the parse helper using type code 339. Minute, second
 * and nanosecond always read as zero. A date converts to a date-time with a midnight time and to
 * each partial Gregorian type. Date arithmetic accepts year-month and day-time durations for add
 * and subtract, and subtracting another date gives a day-time duration. Any other operand type
 * raises XPTY0004.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.TypeInfo;

public class DateValue extends CalendarValue {
    @Override
    public int getMinute() {
        return 0;
    }

    @Override
    public int getSecond() {
        return 0;
    }

    @Override
    public int getNanos() {
        return 0;
    }

    public DateValue(int year, int month, int day, int timeZoneOffset,
            boolean hasTimeZone, boolean timeZoneZ) {
        // Year 0 is rejected with FORG0001. Only this field constructor performs the check.
        if (year == 0) {
            throw new MinetraXQueryTypeException(null, "FORG0001",
                    "Invalid year value: the year 0 is prohibited.");
        }
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.hasTimeZone = hasTimeZone;
        this.timeZoneZ = timeZoneZ;
    }

    public DateValue(String s) {
        this(null, s);
    }

    public DateValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        DateTimeParser parsed = parse(339, s);
        // The parser returns the year without its sign, so a leading minus flag turns, for
        // example, year 44 into -44.
        this.year = (parsed.negative ? -1 : 1) * parsed.year;
        this.month = parsed.month;
        this.day = parsed.day;
        this.hasTimeZone = parsed.hasTimeZone;
        this.timeZoneOffset = parsed.timeZoneMinutes;
    }

    public short getNodeType() {
        return 339;
    }

    public short getTypeCode() {
        return 339;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // The text is built from a copy made by copyInUtc, which holds the same field values as
        // this object.
        DateValue copy = copyInUtc();
        result.append(formatYear(copy.getYear())).append('-')
                .append(getString(copy.getMonth())).append('-')
                .append(getString(copy.getDay()));
        // The time-zone suffix appears only when the value carries a time zone. Without one, the
        // output is just year-month-day.
        if (hasTimeZone) {
            result.append(timeZoneString());
        }
        return result.toString();
    }

    public String toDateString() {
        // Unlike toString, this normalizes the copy first and never adds a time-zone suffix.
        DateValue copy = copyInUtc();
        copy.normalize();
        String result = "";
        result += formatYear(copy.getYear()) + "-"
                + getString(copy.getMonth()) + "-" + getString(copy.getDay());

        return result;
    }

    @Override
    public DateTimeValue getDateTimeValue() {
        // The hour, minute, second and nanosecond fields are all 0, so the date becomes midnight
        // of the same day with the same time-zone settings.
        return new DateTimeValue(year, month, day, 0, 0, 0, 0, timeZoneOffset,
                hasTimeZone, timeZoneZ);
    }

    @Override
    public DateValue getDateValue() {
        return this;
    }

    @Override
    public GDayValue getGDayValue() {
        return new GDayValue(day, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    @Override
    public GMonthDayValue getGMonthDayValue() {
        return new GMonthDayValue(month, day, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    @Override
    public GMonthValue getGMonthValue() {
        return new GMonthValue(month, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    @Override
    public GYearMonthValue getGYearMonthValue() {
        return new GYearMonthValue(year, month, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    @Override
    public GYearValue getGYearValue() {
        return new GYearValue(year, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    @Override
    public XQueryValue add(SourceInfo info, XQueryValue v) {
        // The choice depends on the operand's type code. 345 is read as a year-month duration and
        // 346 as a day-time duration, and each is added to a fresh copy rather than to this
        // object.
        switch (v.getTypeCode()) {
        case 345: {
            YearMonthDuration ymd = v.getYearMonthDuration();
            return copyInUtc().addYearMonth(ymd);
        }
        case 346: {
            DayTimeDuration dtd = v.getDayTimeDuration();
            return copyInUtc().addDayTime(dtd);
        }
        default:
            throw new MinetraXQueryTypeException(info, "XPTY0004",
                    "Plus on imcompatible types " + getXQueryTypeName()
                            + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public XQueryValue subtract(SourceInfo info, XQueryValue v) {
        switch (v.getTypeCode()) {
        case 339: {
            long t1 = getTime();
            CalendarValue dt = v.getDateValue();
            long t2 = dt.getTime();
            // getTime gives milliseconds, so dividing by 1000 turns the difference into whole
            // seconds.
            long resultSeconds = (t1 - t2) / 1000;
            int resultNanoSeconds = nanos - dt.getNanos();
            // This makes seconds and nanoseconds share one sign. For example, 5 seconds and
            // -200000000 nanoseconds become 4 seconds and 800000000 nanoseconds.
            if (resultSeconds > 0 && resultNanoSeconds < 0) {
                resultSeconds -= 1;
                resultNanoSeconds = 1000000000 + resultNanoSeconds;
            } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                resultSeconds += 1;
                resultNanoSeconds -= 1000000000;
            }
            return DayTimeDuration.fromSeconds(resultSeconds, resultNanoSeconds);
        }
        case 345: {
            YearMonthDuration ymd = v.getYearMonthDuration();
            // Subtraction is done by adding the negated duration. The duration is copied before
            // negate is called, so the operand v is not the object that gets negated.
            return copyInUtc().addYearMonth(ymd.copy().negate());
        }
        case 346: {
            DayTimeDuration dtd = v.getDayTimeDuration();
            return copyInUtc().addDayTime(dtd.copyDayTimeDuration().negate());
        }
        default:
            throw new MinetraXQueryTypeException(info, "XPTY0004",
                    "Minus on imcompatible types " + getXQueryTypeName()
                            + " and " + v.getXQueryTypeName());
        }
    }

    @Override
    public DateValue copyInUtc() {
        return new DateValue(year, month, day, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    public String getXQueryTypeName() {
        return "xs:date";
    }
}
