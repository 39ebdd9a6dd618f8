/*
 * An xs:gYear value holding a signed year plus optional time zone data, built from fields or
 * parsed from a string with type code 341, and printed as the formatted year followed by its zone.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

public
class GYearValue extends OperatorCompatibility
{
    public GYearValue(int year,
                      int timeZoneOffset,
                      boolean timeZoneSpecified,
                      boolean timeZoneZ) {

        this.year = year;
        this.timeZoneOffset = timeZoneOffset;
        hasTimeZone = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }

    public GYearValue(String s) {
        this(null, s);
    }

    public GYearValue(TypeInfo schemaTypeInfo, String s) {
        super(schemaTypeInfo);
        DateTimeParser parser =
            parse((short) 341, s);
        // The parser reports the year's magnitude and its sign separately, so the sign is applied
        // here.
        year = (parser.negative ? -1 : 1) * parser.year;
        hasTimeZone = parser.hasTimeZone;
        timeZoneOffset = parser.timeZoneMinutes;
    }

    public short getNodeType() {
        return 341;
    }

    public short getTypeCode() {
        return 341;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(30);
        result.append(formatYear(year)).append(timeZoneString());
        return result.toString();
    }

    @Override
    public GYearValue getGYearValue() {
        return this;
    }

    @Override
    public CalendarValue copyInUtc() {
        return new GYearValue(year, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getXQueryTypeName() {
        return "xs:gYear";
    }

    /**
     * Month and day are set to 1 so the base normalization works on the first day of the year,
     * then reset to 0 so only the year and zone remain.
     */
    @Override
    public GYearValue normalize() {
        month = 1;
        day = 1;
        super.normalize();
        month = 0;
        day = 0;
        return this;
    }
}
