/*
 * Holds an xs:time value as hour, minute, second, nanoseconds and an optional time-zone offset,
 * built from parts or parsed from a string. It formats itself as text and pairs itself with the
 * current UTC date to make a date-time. It also supports adding or subtracting a day-time duration
 * and subtracting another time. Duration arithmetic works on a copy from copyInUtc, which passes
 * every field through unchanged.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.w3c.dom.TypeInfo;

/**
 * This class implements the XQuery time type.
 * 
 */
public class TimeValue extends CalendarValue {

    public TimeValue(int hour, int minute, int second, int nanoSecond,
            int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        nanos = nanoSecond;
        this.timeZoneOffset = timeZoneOffset;
        hasTimeZone = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public TimeValue(String s) {
        this(null, s);
    }

    public TimeValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        // Parses with the same code that getTypeCode returns.
        final DateTimeParser parsed = parse(338, s);
        hour = parsed.hour;
        minute = parsed.minute;
        second = parsed.second;
        nanos = parsed.fractionNanos;
        hasTimeZone = parsed.hasTimeZone;
        timeZoneOffset = parsed.timeZoneMinutes;
    }

    /**
     * A time has no date part, so day, month and year each report 0.
     */
    @Override
    public int getDay() {
        return 0;
    }

    @Override
    public int getMonth() {
        return 0;
    }

    @Override
    public int getYear() {
        return 0;
    }
    
    public short getNodeType() {
        return 338;
    }
    
    public short getTypeCode() {
        return 338;
    }
    
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        
        // copyInUtc copies the fields as they are, so the printed hour is the stored hour, not one
        // shifted to UTC.
        TimeValue t = copyInUtc();
        String f = formatFraction(t.getNanos());
        
        result.append(getString(t.getHour())).append(':')
              .append(getString(t.getMinute())).append(':')
              .append(getString(t.getSecond()));
        // The dot is written only when formatFraction returns a non-empty string.
        if (!f.equals("")) {
            result.append('.').append(f);
        }
        if (hasTimeZone) {
            result.append(timeZoneString());
        }
        return result.toString();
    }

    public String toStringNormalized() {
        StringBuilder result = new StringBuilder(30);
        TimeValue t = copyInUtc();
        // Unlike toString, this normalizes the copy first and never appends the time zone.
        t.normalize();
        String f = formatFraction(t.getNanos());
        
        result.append(getString(t.getHour())).append(':')
              .append(getString(t.getMinute())).append(':')
              .append(getString(t.getSecond()));
        if (!f.equals("")) {
            result.append('.').append(f);
        }

        return result.toString();
    }

    /**
     * @return this time on the current UTC date
     */
    @Override
    public DateTimeValue getDateTimeValue() {
        GregorianCalendar gc = new GregorianCalendar();
        // A new GregorianCalendar holds the current instant, and the UTC zone makes its fields
        // give today's UTC date.
        gc.setTimeZone(new SimpleTimeZone(0,"UTC"));
        
        // Calendar.MONTH counts from 0, hence the +1.
        return new DateTimeValue(gc.get(Calendar.YEAR),
                gc.get(Calendar.MONTH) + 1,
                gc.get(Calendar.DAY_OF_MONTH), hour, minute, second,
                nanos, timeZoneOffset, hasTimeZone,
                timeZoneZ);
    }

    /**
     * @return The value of the time as a TimeValue
     */
    @Override
    public TimeValue getTimeValue() {
        return this;
    }

    public String getXQueryTypeName() {
        return "xs:time";
    }
    
    /**
     * Add given XQueryValue to this TimeValue.
     * 
     * @param info
     *                location for error reporting
     * @param V
     *                addition value
     * @return the result
     */
    @Override
    public XQueryValue add(SourceInfo info, XQueryValue V) {
        switch (V.getTypeCode()) {
        // Only values with type code 346 are accepted. They supply a DayTimeDuration, and the sum
        // comes from addDayTime on a copy of this value.
        case 346: {
            DayTimeDuration dtd = V.getDayTimeDuration();
            return copyInUtc().addDayTime(dtd);
        }
        default:
            throw new MinetraXQueryTypeException(info, "XPTY0004","Plus on imcompatible types "+getXQueryTypeName()+" and "+V.getXQueryTypeName());
        }
    }
    
    /**
     * Subtract given XQueryValue to this TimeValue.
     * 
     * @param info
     *                location for error reporting
     * @param V
     *                subtrahend
     * 
     * @return the result
     */
    @Override
    public XQueryValue subtract(SourceInfo info, XQueryValue V) {
        switch (V.getTypeCode()) {
        case 338: {
            long t1 = getTime();
            CalendarValue other = V.getTimeValue();
            long t2 = other.getTime();
            // Whole seconds come from the getTime difference divided by 1000. Nanoseconds are
            // subtracted separately.
            long resultSeconds = ((t1 - t2) / 1000);
            int resultNanoSeconds = nanos - other.getNanos();
            // Aligns the signs of the two parts. 5 s and -200000000 ns become 4 s and 800000000
            // ns, and -5 s and 200000000 ns become -4 s and -800000000 ns. With 0 seconds the
            // nanoseconds keep their own sign.
            if (resultSeconds > 0 && resultNanoSeconds < 0) {
                resultSeconds--;
                resultNanoSeconds += 1000000000;
            } else if (resultSeconds < 0 && resultNanoSeconds > 0) {
                resultSeconds++;
                resultNanoSeconds -= 1000000000;
            }
            return DayTimeDuration.fromSeconds(resultSeconds, resultNanoSeconds);
        }
        case 346: {
            DayTimeDuration dtd = V.getDayTimeDuration();
            // Subtracting a duration adds its negation.
            return copyInUtc().addDayTime(dtd.getDayTimeDuration().negate());
        }
        default:
            throw new MinetraXQueryTypeException(info, "XPTY0004","Minus on imcompatible types "+getXQueryTypeName()+" and "+V.getXQueryTypeName());
        }
    }

    /**
     * @return a copy of this time value
     */
    @Override
    public TimeValue copyInUtc() {
        // The offset is copied as it is, not converted.
        return new TimeValue(hour, minute, second, nanos, timeZoneOffset,
                hasTimeZone, timeZoneZ);
    }
}
