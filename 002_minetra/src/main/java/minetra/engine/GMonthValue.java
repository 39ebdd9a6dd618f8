/*
 * Holds an xs:gMonth calendar value: a month plus time-zone data. It is built either from parts or
 * by parsing a lexical string, and it prints as "--", then the month, then the time-zone text.
 */
package minetra.engine;

import org.w3c.dom.TypeInfo;

/**
 * A gMonth value.
 */
public class GMonthValue extends CalendarValue {
	public GMonthValue(int month, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ) {
		this.month = month;
		this.timeZoneOffset = timeZoneOffset;
		hasTimeZone = timeZoneSpecified;
		this.timeZoneZ = timeZoneZ;
	}
	public GMonthValue(String s) {
		// Passes no schema type info.
		this(null, s);
	}
	public GMonthValue(TypeInfo schemaTypeInfo, String s) {
		super(schemaTypeInfo);
		// Parses with the same code 344 that getTypeCode returns, which schemaTypeName maps to
		// gMonth. Only the month and time-zone fields are taken from the parser.
		DateTimeParser parser = parse(344, s);
		month = parser.month;
		hasTimeZone = parser.hasTimeZone;
		timeZoneOffset = parser.timeZoneMinutes;
	}
	public short getNodeType() {
		return 344;
	}
	
	public short getTypeCode() {
		return 344;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(30);
		result.append("--").append(getString(month));
		result.append(timeZoneString());
		return result.toString();
	}
	@Override
	public GMonthValue getGMonthValue() {
		return this;
	}
	@Override
	public CalendarValue copyInUtc() {
		return new GMonthValue(month, timeZoneOffset, hasTimeZone, timeZoneZ);
	}
	public String getXQueryTypeName() {
		return "xs:gMonth";
	}
}
