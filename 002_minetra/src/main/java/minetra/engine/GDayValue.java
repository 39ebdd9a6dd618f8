package minetra.engine;

import org.w3c.dom.TypeInfo;

public class GDayValue extends OperatorCompatibility
{
    public GDayValue(int day, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ)
    {
        this.day = day;
        this.timeZoneOffset = timeZoneOffset;
        hasTimeZone = timeZoneSpecified;
        this.timeZoneZ = timeZoneZ;
    }
    
    public GDayValue(String string)
    {
        this(null, string);
    }

    public GDayValue(TypeInfo schemaTypeInfo, String string)
    {
        super(schemaTypeInfo);
        // 343 is the type code this class reports from getNodeType and getTypeCode, so parsing and
        // the reported type stay in step.
        DateTimeParser parsed = parse(343, string);
        day = parsed.day;
        hasTimeZone = parsed.hasTimeZone;
        timeZoneOffset = parsed.timeZoneMinutes;
    }
    
    public short getNodeType()
    {
        return 343;
    }

    public short getTypeCode()
    {
        return 343;
    }

    public String toString()
    {
        StringBuilder result = new StringBuilder(30);
        // A gDay prints as three dashes, the day, then any time zone suffix.
        result.append("---").append(getString(day)).append(timeZoneString());
        return result.toString();
    }

    public GDayValue getGDayValue()
    {
        return this;
    }

    public CalendarValue copyInUtc()
    {
        // Builds a new value with the same day and zone fields; no shift to UTC is applied here.
        return new GDayValue(day, timeZoneOffset, hasTimeZone, timeZoneZ);
    }

    public String getXQueryTypeName()
    {
        return "xs:gDay";
    }

    @Override
    public GDayValue normalize()
    {
        // The day is normalized as a day of December 1972, then year and month are cleared again. A
        // carry into November or January leaves day 0 or 32, so day and hour still order by instant.
        year = 1972;
        month = 12;
        super.normalize();
        day += (month == 11) ? -30 : (year == 1973) ? 31 : 0;
        year = 0;
        month = 0;
        return this;
    }
}
