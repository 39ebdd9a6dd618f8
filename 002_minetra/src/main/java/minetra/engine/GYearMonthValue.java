/*
 * Holds a calendar value made of a year, a month and optional time-zone data, built either from
 * its parts or by parsing text, and renders it back as year, hyphen, month and time-zone suffix.
 * Both paths end with the same year, month, offset and time-zone flag fields that toString reads.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

public class GYearMonthValue extends OperatorCompatibility {

	public GYearMonthValue(int year, int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
		this.year = year;
		this.month = month;
		this.timeZoneOffset = timeZoneOffset;
		this.hasTimeZone = timeZoneSpecified; 
		this.timeZoneZ = timeZoneZ;
	}

	public GYearMonthValue(String s) {
		this(null, s);
	}
	public GYearMonthValue(TypeInfo schemaTypeInfo, String s) {
		super(schemaTypeInfo); 
		DateTimeParser parsed = parse(340, s);
		// The parser gives the year as a magnitude plus a sign flag. For example, a parsed year of
		// 2001 with negative set is stored as -2001.
		year = (parsed.negative ? -1 : 1) * parsed.year;
		month = parsed.month;
		hasTimeZone = parsed.hasTimeZone;
		timeZoneOffset = parsed.timeZoneMinutes;
	}

	public short getNodeType() { return (short)340; }
	public short getTypeCode() { return (short)340; }

	@Override public String toString() {
		StringBuilder result = new StringBuilder(30);
		// The capacity of 30 is only an initial size and grows as needed.
		result.append(formatYear(year)).append('-').append(getString(month)).append(timeZoneString()); 
		return result.toString();
	}

	@Override public GYearMonthValue getGYearMonthValue() { return this; }
	/**
	 * Builds a new instance with the same year, month, offset and both time-zone flags.
	 */
	@Override public CalendarValue copyInUtc() { return new GYearMonthValue(year, month, timeZoneOffset, hasTimeZone, timeZoneZ); }

	public String getXQueryTypeName() { return "xs:gYearMonth"; }
}
