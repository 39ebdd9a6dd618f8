/*
 * Holds an xs:duration as two parts, a year-month duration and a day-time duration, built either
 * from parsed text or from explicit components. The getters read straight from the parts.
 * getYearMonthDuration, asString and compareDuration normalize fresh copies, so the stored parts
 * are never changed. toString joins the two parts' own string forms into one.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

public class DurationValue extends AbstractDurationValue {
    private YearMonthDuration yearMonth;
    private DayTimeDuration dayTime;

    public DurationValue(String text) {
        this(null, text);
    }

    public DurationValue(int year, int month, int day, int hour, int minute, int second, int nanoSecond) {
        this.dayTime = new DayTimeDuration(day, hour, minute, second, nanoSecond);
        this.yearMonth = new YearMonthDuration(year, month);
    }

    public DurationValue(TypeInfo schemaTypeInfo, String text) {
        super(schemaTypeInfo);
        DateTimeParser parsed = this.parseDateTime(text);
        // A negative duration is stored by negating every parsed component, so each part carries
        // the sign in its own fields rather than in a separate flag.
        if (parsed.negative) {
            this.dayTime = new DayTimeDuration(-parsed.day, -parsed.hour, -parsed.minute, -parsed.second, -parsed.fractionNanos);
            this.yearMonth = new YearMonthDuration(-parsed.year, -parsed.month);
        } else {
            this.dayTime = new DayTimeDuration(parsed.day, parsed.hour, parsed.minute, parsed.second, parsed.fractionNanos);
            this.yearMonth = new YearMonthDuration(parsed.year, parsed.month);
        }

    }

    public short getNodeType() {
        return 336;
    }

    public String getXQueryTypeName() {
        return "xs:duration";
    }

    public int getYear() {
        return this.yearMonth.getYear();
    }

    public int getMonth() {
        return this.yearMonth.getMonth();
    }

    public int getDay() {
        return this.dayTime.getDay();
    }

    public int getHour() {
        return this.dayTime.getHour();
    }

    public int getMinute() {
        return this.dayTime.getMinute();
    }

    public int getSecond() {
        return this.dayTime.getSecond();
    }

    public int getNano() {
        return this.dayTime.getNanoSecond();
    }

    @Override
    public DayTimeDuration getDayTimeDuration() {
        // Builds a new day-time duration from the raw components without normalizing it, unlike
        // getYearMonthDuration below.
        return new DayTimeDuration(this.getDay(), this.getHour(), this.getMinute(), this.getSecond(), this.getNano());
    }

    @Override
    public DurationValue getDurationValue() {
        return this;
    }

    @Override
    public YearMonthDuration getYearMonthDuration() {
        return (new YearMonthDuration(this.getYear(), this.getMonth())).normalize();
    }

    public int compareDuration(DurationValue other) {
        // Copies before normalizing so the comparison never mutates either operand. The year-month
        // parts decide the order, and the day-time parts are compared only when those are equal.
        YearMonthDuration tmp1 = this.yearMonth.copy().normalize();
        YearMonthDuration tmp2 = other.yearMonth.copy().normalize();
        int c = tmp1.compareTo(tmp2);
        if (c == 0) {
            c = this.dayTime.compareTo(other.dayTime);
        }

        return c;
    }

    public DurationValue copyDuration() {
        return new DurationValue(this.getYear(), this.getMonth(), this.getDay(), this.getHour(), this.getMinute(), this.getSecond(), this.getNano());
    }

    @Override
    public String asString() {
        // Normalizes a copy, so the getters keep returning the components in their original stored
        // form.
        DurationValue tmp = this.copyDuration();
        tmp.dayTime.normalize();
        tmp.yearMonth.normalize();
        return tmp.toString();
    }

    @Override
    public String toString() {
        // A zero year-month part leaves only the day-time string. Otherwise a non-zero day-time
        // text is appended after its leading marker is cut, so a negative part's "-P" loses two
        // characters and a positive "P" loses one.
        if (this.yearMonth.isZero()) {
            return this.dayTime.toString();
        } else {
            StringBuilder result = new StringBuilder(30);
            result.append(this.yearMonth.toString());
            if (!this.dayTime.isZero()) {
                // skip the leading "P" (or "-P") of the day-time part
                result.append(this.dayTime.toString().substring(this.dayTime.isNegative() ? 2 : 1));
            }

            return result.toString();
        }
    }
}
