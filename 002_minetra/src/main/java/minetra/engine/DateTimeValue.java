/*
 * Holds an xs:dateTime as separate year, month, day, hour, minute, second, nanosecond and
 * time-zone fields, built either from those parts or by parsing a lexical string. It renders
 * itself as text and projects its fields into the date, time and g* value types. It also adds
 * durations and subtracts a dateTime or a duration. Arithmetic calls addYearMonth or addDayTime on
 * a new object from copyInUtc, never on the receiver itself.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import org.w3c.dom.TypeInfo;

public class DateTimeValue
	extends CalendarValue
{
	/**
	 * Year 0 is rejected with FORG0001 before any field is set; every other field is stored
	 * without range checks, and negative years are accepted.
	 */
	public DateTimeValue( int year, int month, int day, int hour, int minute, int second, int nanoSecond, int timeZoneOffset, boolean timeZoneSpecified, boolean timeZoneZ )
	{
		if ( year == 0 ) {
			throw new MinetraXQueryTypeException( null, "FORG0001", "Invalid year value: the year 0 is prohibited." );
		} else {
			this.year = year;
			this.month = month;
			this.day = day;
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			nanos = nanoSecond;
			this.timeZoneOffset = timeZoneOffset;
			hasTimeZone = timeZoneSpecified;
			this.timeZoneZ = timeZoneZ;
			return;
		}
	}

	public DateTimeValue( String s )
	{
		this(null, s);
	}

	public DateTimeValue( TypeInfo schemaTypeInfo, String s )
	{
		super( schemaTypeInfo );
		// The parser is driven by 337, the same code getTypeCode returns. Its year is unsigned, so
		// the negative flag restores the sign: a negative flag with year 44 stores -44.
		DateTimeParser dp = parse( 337, s );
		year = ( dp.negative ? -1 : 1 ) * dp.year;
		month = dp.month;
		day = dp.day;
		hour = dp.hour;
		minute = dp.minute;
		second = dp.second;
		nanos = dp.fractionNanos;
		hasTimeZone = dp.hasTimeZone;
		timeZoneOffset = dp.timeZoneMinutes;
	}

	public short getNodeType() {
		return 337;
	}

	public short getTypeCode() {
		return 337;
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder( 30 );
		// copyInUtc copies every field unchanged, so these are this value's own fields; when
		// formatFraction returns an empty string the '.' part is left out.
		DateTimeValue dt = copyInUtc();
		String f = formatFraction( dt.getNanos() );
		result.append( formatYear( dt.getYear() ) ).append( '-' ).append( getString( dt.getMonth() ) ).append( '-' ).append( getString( dt.getDay() ) ).append( 'T' ).append( getString( dt.getHour() ) ).append( ':' ).append( getString( dt.getMinute() ) ).append( ':' ).append( getString( dt.getSecond() ) );

		if ( !f.equals( "" ) )
			result.append( '.' ).append( f );
		if ( hasTimeZone )
			result.append( timeZoneString() );
		return result.toString();
	}

	public String toStringNoZone() {
		StringBuilder result = new StringBuilder( 30 );
		DateTimeValue dt = copyInUtc();
		// Unlike toString, this normalizes the copy before formatting and never appends a time
		// zone.
		dt.normalize();
		String f = formatFraction( dt.getNanos() );

		result.append( formatYear( dt.getYear() ) ).append( '-' ).append( getString( dt.getMonth() ) ).append( '-' ).append( getString( dt.getDay() ) ).append( 'T' ).append( getString( dt.getHour() ) ).append( ':' ).append( getString( dt.getMinute() ) ).append( ':' ).append( getString( dt.getSecond() ) );
		if ( !f.equals( "" ) ) {
			result.append( '.' ).append( f );
		}
		return result.toString();
	}

	public DateTimeValue getDateTimeValue()
	{
		return this;
	}

	public DateValue getDateValue()
	{
		return new DateValue( year, month, day, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public TimeValue getTimeValue()
	{
		return new TimeValue( hour, minute, second, nanos, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public GDayValue getGDayValue()
	{
		return new GDayValue( day, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public GMonthDayValue getGMonthDayValue()
	{
		return new GMonthDayValue( month, day, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public GMonthValue getGMonthValue()
	{
		return new GMonthValue( month, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public GYearMonthValue getGYearMonthValue()
	{
		return new GYearMonthValue( year, month, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public GYearValue getGYearValue()
	{
		return new GYearValue( year, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public XQueryValue add( SourceInfo info, XQueryValue v )
	{
		// Code 345 is read through getYearMonthDuration and 346 through getDayTimeDuration, each
		// applied to a copy; any other operand, this type's own code 337 included, falls through
		// to XPTY0004.
		switch ( v.getTypeCode() ) {
		case 345:
			YearMonthDuration ymd = v.getYearMonthDuration();
			return copyInUtc().addYearMonth( ymd );

		case 346:
			DayTimeDuration dtd = v.getDayTimeDuration();
			return copyInUtc().addDayTime( dtd );
		}
		throw new MinetraXQueryTypeException( info, "XPTY0004", "Plus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName() );
	}

	public XQueryValue subtract( SourceInfo info, XQueryValue v )
	{
		switch ( v.getTypeCode() ) {
		case 337:
			long t1 = getTime();
			CalendarValue dt = v.getDateTimeValue();
			long t2 = dt.getTime();
			// The getTime difference is divided by 1000 with Java long division, which truncates
			// toward zero, and the nanosecond parts are subtracted separately.
			long resultSeconds = ( t1 - t2 ) / 1000L;
			int resultNanoSeconds = nanos - dt.getNanos();
			// Both parts must share a sign before building the duration: 5 seconds and -200000000
			// nanos borrow one second to give 4 and 800000000; -5 and 300000000 give -4 and
			// -700000000. At 0 seconds the nanos keep their own sign.
			if ( resultSeconds > 0L && resultNanoSeconds < 0 ) {
				resultSeconds--;
				resultNanoSeconds = 1000000000 + resultNanoSeconds;
			} else
				if ( resultSeconds < 0L && resultNanoSeconds > 0 ) {
					resultSeconds++;
					resultNanoSeconds -= 1000000000;
				}
			return DayTimeDuration.fromSeconds( resultSeconds, resultNanoSeconds );

		case 345:
			YearMonthDuration ymd = v.getYearMonthDuration();
			// Subtracting a duration is done as adding the negate() result of copy() or
			// copyDayTimeDuration() on the operand's duration.
			return copyInUtc().addYearMonth( ymd.copy().negate() );

		case 346:
			DayTimeDuration dtd = v.getDayTimeDuration();
			return copyInUtc().addDayTime( dtd.copyDayTimeDuration().negate() );
		}
		throw new MinetraXQueryTypeException( info, "XPTY0004", "Minus on imcompatible types " + getXQueryTypeName() + " and " + v.getXQueryTypeName() );
	}

	public DateTimeValue copyInUtc()
	{
		return new DateTimeValue( year, month, day, hour, minute, second, nanos, timeZoneOffset, hasTimeZone, timeZoneZ );
	}

	public String getXQueryTypeName()
	{
		return "xs:dateTime";
	}

}
