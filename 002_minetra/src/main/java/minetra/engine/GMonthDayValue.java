/*
 * Holds an XML Schema gMonthDay value: month, day and an optional time-zone offset in minutes. The
 * string constructors parse text through the inherited parse helper with code 342, the same code
 * the value reports as its node type and type code. toString rebuilds the lexical form from the
 * fields.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

public class GMonthDayValue extends OperatorCompatibility {

    public GMonthDayValue(int month, int day, int timeZoneOffset,
            boolean timeZoneSpecified, boolean timeZoneZ) {
        this.month = month;
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        this.hasTimeZone = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GMonthDayValue(String s) {
        // Delegates with no schema type information.
        this(null, s);
    }

    public GMonthDayValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        // Fills the same month, day and zone fields that the field constructor sets directly.
        DateTimeParser parsed = parse(342, s);
        this.month = parsed.month;
        this.day = parsed.day;
        this.hasTimeZone = parsed.hasTimeZone;
        this.timeZoneOffset = parsed.timeZoneMinutes;
    }

    public short getNodeType() {
        return 342;
    }

    // type code of this value
    public short getTypeCode() {
        return 342;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        // Lexical form: "--", the month text, "-", the day text, then the zone text from
        // timeZoneString.
        result.append("--").append(getString(month)).append('-').append(
                getString(day)).append(timeZoneString());
        return result.toString();
    }

    @Override
    public GMonthDayValue getGMonthDayValue() {
        return this;
    }

    @Override
    public CalendarValue copyInUtc() {
        // Returns a new instance with identical fields; the offset is not changed.
        return new GMonthDayValue(month, day, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getXQueryTypeName() {
        return "xs:gMonthDay";
    }
}
