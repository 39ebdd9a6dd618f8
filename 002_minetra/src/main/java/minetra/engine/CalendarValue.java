/*
 * Holds the parts of a date/time-family value, from year down to nanoseconds plus a time zone
 * offset in minutes, and implements parsing, UTC normalization, duration arithmetic, ordering and
 * formatting over them. parse runs the DateTimeParser rule chosen by a mode code and returns the
 * parser to the caller. normalize, addYearMonth and addDayTime rewrite the fields of the object
 * they are called on and return it, which is why compareTo and getTime normalize the result of
 * copyInUtc() instead of this. The private floor-division helpers keep carries right when an
 * intermediate value is negative.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

import org.antlr.runtime.RecognitionException;
import org.w3c.dom.TypeInfo;

public abstract class CalendarValue extends AbstractAtomicValue {

   public CalendarValue( TypeInfo schemaTypeInfo ) {
      super(schemaTypeInfo);
   }

   public CalendarValue() {
   }

   /**
    * Trims the input and rejects an empty result with FORG0001, then runs the single parser rule
    * picked by namespaceDefaultMode (337 runs dateTime, 344 runs gMonth, and so on); any code
    * outside 337..344 is an internal error. A RecognitionException becomes FORG0001 carrying the
    * parser's own message.
    */
   public final DateTimeParser parse( final int namespaceDefaultMode, final String value ){
      DateTimeParser dateParser = null;
      final String trimmedValue = value.trim();
      if( trimmedValue.length() == 0 ) {
         throw new MinetraXQueryTypeException(null, "FORG0001", "Error in " + getXQueryTypeName() + " - the empty string is not a valid value for this data type");
      }
      dateParser = DateTimeParser.parse( trimmedValue, getXQueryTypeName());
      try {
         switch (namespaceDefaultMode) {
            case 337:
               dateParser.dateTime();
               break;
            case 338:
               dateParser.time();
               break;
            case 339:
               dateParser.date();
               break;
            case 340:
               dateParser.gYearMonth();
               break;
            case 341:
               dateParser.gYear();
               break;
            case 342:
               dateParser.gMonthDay();
               break;
            case 343:
               dateParser.gDay();
               break;
            case 344:
               dateParser.gMonth();
               break;
            default: throw new MinetraXQueryInternalException("Unexpected subtype in date time parsing: " + namespaceDefaultMode);
         }
      } catch (RecognitionException ex) {
         throw new MinetraXQueryTypeException(null, "FORG0001", "Error in " + getXQueryTypeName() + ": " + dateParser.getErrorMessage(ex, DateTimeParser.tokenNames));
      }

      return dateParser;
   }

   public int year;
   public int month;
   public int day;
   public int hour;
   public int minute;
   public int second;
   public int nanos;
   /**
    * Offset from UTC in minutes, e.g. -330 for -05:30; hasTimeZone tells whether an offset was
    * given at all, and timeZoneZ makes timeZoneString print Z.
    */
   public int timeZoneOffset;
   public boolean hasTimeZone;
   public boolean timeZoneZ;

   public int getYear() {
      return year;
   }

   public int getMonth() {
      return month;
   }

   public int getDay() {
      return day;
   }

   public int getHour() {
      return hour;
   }

   public int getMinute() {
      return minute;
   }

   public int getSecond() {
      return second;
   }

   public int getNanos() {
      return nanos;
   }

   /**
    * Return the time zone offset in minutes, 0 if this date does not have timezone information
    * 
    */
   public int getTimeZoneOffset() {
      return timeZoneOffset;
   }
   
   /**
    * The Z flag is set exactly when the offset is zero; hasTimeZone is left alone and has to be
    * set separately.
    */
   public void setTimeZoneOffset(int zoneOffset) {
      setTimeZoneZ(zoneOffset == 0);
      this.timeZoneOffset = zoneOffset;
   }

   /**
    * Return true if this date/time value is explicitly associated with an
    * offset from UTC (Coordinated Universal Time), or false otherwise.
    * <p>
    * A call to methods {@link #getTimeZoneOffset()} might return 0 if the
    * given date/time value is associated with Coordinated Universal Time, but
    * it might also return 0 if no time zone has been associated.
    * 
    * @return true or false
    */
   public boolean hasTimeZoneFlag() {
      return hasTimeZone;
   }
   
   public void setHasTimeZone(boolean hasTimeZone) {
      this.hasTimeZone = hasTimeZone;
   }

   public void setTimeZoneZ(boolean timeZone0) {
      this.timeZoneZ = timeZone0;
   }

   /**
    * Returns a copy of this value, used before normalizing to UTC.
    */
   public abstract CalendarValue copyInUtc();

   /**
    * Moves the time to UTC by applying the negated offset, then zeroes the offset and sets the Z
    * flag. Example: 05:10 at +90 minutes gives sign -1, 1 hour and 30 minutes; minutes become
    * 10-30=-20, the floor quotient is -1 and the remainder 40; hours become 5-1-1=3, so the result
    * is 03:40Z.
    */
   public CalendarValue normalize() {
      int minTmp, days, timeZoneHours = 0, timeZoneMinutes = 0, timeZoneSign = 0;
      if (hasTimeZone) {
         timeZoneHours = Math.abs(timeZoneOffset) / 60;
         timeZoneMinutes = Math.abs(timeZoneOffset) % 60;
         timeZoneSign = (timeZoneOffset > 0) ? -1 : 1;
         timeZoneOffset = 0;
         timeZoneZ = true;
      }
      minTmp = minute + timeZoneSign * timeZoneMinutes;
      days = fQuotient(minTmp, 60);
      minute = mod(minTmp, 60, days);

      int hourTmp = hour + timeZoneSign * timeZoneHours + days;
      days = fQuotient(hourTmp, 24);
      hour = mod(hourTmp, 24, days);

      // When year, month or day is zero only the time of day is shifted, and the day carry from
      // the hour step is dropped.
      if ((year == 0) || (month == 0) || (day == 0)) {
         return this;
      }
      
      int daysTmp = day;
      daysTmp += days;
      int daysInCurrentMonth = 0;
      
      // Moves the day across month ends one month per pass, borrowing the previous month's length
      // when the day is below 1 and subtracting the current month's length when it is too large;
      // each pass shifts the month by one and carries into the year, so month 12 plus one becomes
      // month 1 of the next year.
      while (true) {
         daysInCurrentMonth = DateTimeParser.daysInMonth(year, month);
         if (daysTmp < 1) {
            daysTmp = daysTmp + DateTimeParser.daysInMonth(this.year, this.month - 1);
            days = -1;
         } else if (daysTmp > daysInCurrentMonth) {
             daysTmp = daysTmp - daysInCurrentMonth;
             days = 1;
           } else {
             break;
           }
         minTmp = month + days;
         month = modulo(minTmp, 1, 13);
         year = year + fQuotient(minTmp, 1, 13);
      }
      
      day = daysTmp;

      return this;
   }

   /**
    * With c equal to fQuotient(a, b) this is a floored remainder: mod(-20, 60, -1) is 40, where
    * Java's % would give -20.
    */
   private static int mod(int a, int b, int c) {
      int result = a - c * b;
      return result;
   }

   /**
    * Floor quotient over the range low to high-1, used for months 1..12: fQuotient(13, 1, 13) is 1
    * and fQuotient(0, 1, 13) is -1.
    */
   private static int fQuotient(int temp, int low, int high) {
      return fQuotient(temp - low, high - low);
   }

   /**
    * Wraps temp into low..high-1: modulo(13, 1, 13) is 1 and modulo(0, 1, 13) is 12.
    */
   private static int modulo(int temp, int low, int high) {
      return mod(temp - low, high - low, fQuotient(temp - low, high - low)) + low;
   }
   
   /**
    * Rounds toward negative infinity, so fQuotient(-20, 60) is -1 where integer division would
    * give 0.
    */
   private static int fQuotient(int a, int b) {
      return (int)Math.floor(((float)a)/b);
   }

   /**
    * Add a year-month duration to this instant.
    */
   public CalendarValue addYearMonth(YearMonthDuration duration) {
      // The month is added first and its overflow is carried into the year: month 11 plus 3 months
      // gives month 2 with carry 1.
      int minTmp;
      minTmp = this.month +duration.getMonth();
      month = modulo(minTmp, 1, 13);
      int carry = fQuotient(minTmp, 1, 13);
      // Year zero is skipped in both directions: year 1 minus one year gives -1, and year -1 plus
      // one year gives 1.
      if (this.year + duration.getYear() + carry <= 0 && this.year > 0) {
         this.year = this.year + duration.getYear() + carry - 1;
      } else if (this.year + duration.getYear() + carry >= 0 && this.year < 0) {
              this.year = this.year + duration.getYear() + carry + 1;
            } else {
              year = year + duration.getYear() + carry;
            }
      // January 31 plus one month therefore ends on the length daysInMonth reports for February of
      // the new year.
      int maxNumberOfDaysInMonth = DateTimeParser.daysInMonth(year, month);
      if (day > maxNumberOfDaysInMonth) { // clamp to the last day of the month
         day = maxNumberOfDaysInMonth;
      }

      return this;
   }

   /**
    * Add a day-time duration to this instant.
    */
   public CalendarValue addDayTime(DayTimeDuration duration) {
      // Adds one field at a time from nanoseconds upward, each step passing its floored carry on;
      // 50 seconds plus 15 gives second 5 and a carry of 1 into the minutes.
      int temp, carry;
      temp = nanos + duration.getNanoSecond();
      carry = fQuotient(temp, 1000000000);
      nanos = mod(temp, 1000000000, carry);

      temp = second + duration.getSecond() + carry;
      carry = fQuotient(temp, 60);
      second = mod(temp, 60, carry);

      temp = minute + duration.getMinute() + carry;
      carry = fQuotient(temp, 60);
      minute = mod(temp, 60, carry);

      temp = hour + duration.getHour() + carry;
      carry = fQuotient(temp, 24);
      // For type code 339 the hour field keeps its old value, though the hour carry still goes
      // into the day.
      if (getTypeCode() != 339) {
         hour = mod(temp, 24, carry);
      }

      day = day + duration.getDay() + carry;
      // Same month-by-month walk as in normalize, except that every year carry also skips year
      // zero as addYearMonth does.
      while (true) {
         int daysInCurrentMonth = DateTimeParser.daysInMonth(year, month);
         if (day < 1) {
            day = day + DateTimeParser.daysInMonth(this.year, this.month - 1);
            carry = -1;
         } else if (day > daysInCurrentMonth) {
            day = day - daysInCurrentMonth;
            carry = 1;
         } else {
            break;
         }
         temp = this.month + carry;
         month = modulo(temp, 1, 13);
         carry = fQuotient(temp, 1, 13);
         if (this.year + carry <= 0 && this.year > 0) {
            this.year = this.year + carry - 1;
         } else if (this.year + carry >= 0 && this.year < 0) {
                 this.year = this.year + carry + 1;
               } else {
                 year = year + carry;
               }
      }

      return this;
   }

   /**
    * Compares by date and time when the other value has the same type code,
    * otherwise leaves the comparison to the superclass.
    */
   @Override
   public int compareWithCollator( final XQueryValue rawOther, final Collator collator ) {
      final short tc = rawOther.getTypeCode();
      if ( tc == getTypeCode() ){
         CalendarValue dt = rawOther.getCalendarValue();
         return this.compareTo( dt );
      }

      return super.compareWithCollator( rawOther, collator );
   }

   /**
    * compare two DateTime objects, taking timezones into account
    */
   public int compareTo( final CalendarValue rawOther ){
      // Equal offsets are compared field by field as they stand; otherwise each side with a
      // non-zero offset is replaced by its UTC form. Example: 10:00+02:00 against 08:00Z has
      // offsets 120 and 0, the left side normalizes to 08:00, and the result is 0.
      CalendarValue value, other;
      if (timeZoneOffset == rawOther.getTimeZoneOffset()) {
         value = this;
         other = rawOther;
      } else {
         value = (timeZoneOffset != 0) ? copyInUtc().normalize() : this;
         other = (rawOther.getTimeZoneOffset() != 0) ? rawOther.copyInUtc().normalize() : rawOther;
      }
      // Fields are compared from most to least significant, year down to nanos, and the first
      // difference decides the sign.
      if (value.getYear() < other.getYear()) {
         return (-1);
      }
      if (value.getYear() > other.getYear()) {
         return (1);
      }
      if (value.getMonth() < other.getMonth()) {
         return (-1);
      }
      if (value.getMonth() > other.getMonth()) {
         return (1);
      }
      if (value.getDay() < other.getDay()) {
         return (-1);
      }
      if (value.getDay() > other.getDay()) {
         return (1);
      }
      if (value.getHour() < other.getHour()) {
         return (-1);
      }
      if (value.getHour() > other.getHour()) {
         return (1);
      }
      if (value.getMinute() < other.getMinute()) {
         return (-1);
      }
      if (value.getMinute() > other.getMinute()) {
         return (1);
      }
      if (value.getSecond() < other.getSecond()) {
         return (-1);
      }
      if (value.getSecond() > other.getSecond()) {
         return (1);
      }
      if (value.getNanos() < other.getNanos()) {
         return (-1);
      }
      if (value.getNanos() > other.getNanos()) {
         return (1);
      }
      return 0;
   }

   /**
    * Pads the absolute year to at least four digits before adding a minus sign: -45 gives "-0045",
    * and 12345 stays "12345".
    */
   public String formatYear(int year) {
      String result = Math.abs(year) + "";
      while (result.length() < 4) {
         result = "0" + result;
      }
      if (year < 0) {
         result = "-" + result;
      }
      return result;
   }

   /**
    * Left-pads to nine digits and strips trailing zeros, so 500000000 gives "5" and 1500 gives
    * "0000015". The early return for 0 is needed because stripping "000000000" would empty the
    * string and then read position -1.
    */
   public static String formatFraction(int fraction) {
      if (fraction == 0) {
         return "";
      }
      String result = fraction + "";
      while (result.length() < 9) {
         result = "0" + result;
      }
      while (result.charAt(result.length() - 1) == '0') {
         result = result.substring(0, result.length() - 1);
      }
      return result;
   }

   /**
    * Values below ten get a leading zero, so 7 gives "07".
    */
   public static String getString(int value) {
      return value >= 10 ? (value + "") : ("0" + value);
   }

   public String timeZoneString() {
      if (!hasTimeZone) {
         return "";
      } else if (timeZoneZ || timeZoneOffset == 0) {
         return "Z";
      } else {
         int timeZoneHours = Math.abs(timeZoneOffset) / 60;
         int timeZoneMinutes = Math.abs(timeZoneOffset) % 60;
         return ((timeZoneOffset < 0) ? "-" : "+") + getString(timeZoneHours) + ":" + getString(timeZoneMinutes);
      }
   }

   /**
    * calculates the time (epoch value) in GMT ('zulu')
    */
   public long getTime() {
      CalendarValue dt = copyInUtc().normalize();
      GregorianCalendar gc = new GregorianCalendar();
      // A zero-offset zone makes the fields set below read as UTC, which matches the normalized
      // copy.
      gc.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );
      gc.set(Calendar.YEAR, dt.getYear());
      // Calendar months start at 0, while month here starts at 1.
      gc.set(Calendar.MONTH, dt.getMonth() - 1);
      gc.set(Calendar.DATE, dt.getDay());
      gc.set(Calendar.HOUR_OF_DAY, dt.getHour());
      gc.set(Calendar.MINUTE, dt.getMinute());
      gc.set(Calendar.SECOND, dt.getSecond());
      // Nanoseconds are not carried over, so the epoch value is cut to whole seconds.
      gc.set(Calendar.MILLISECOND, 0);

      return gc.getTime().getTime();
   }


   @Override
   public CalendarValue getCalendarValue() {
      return this;
   }

   @Override
   public double asDouble() {
      // Date/time values have no numeric form, so this always throws a type error.
      throw new MinetraXQueryTypeException( "Atomic value \"" + toString() + "\" (" + getXQueryTypeName() + ")" + " can not be represented as a double");
   }

   @Override
   public boolean isComparableWith( short operator, short otherType ){
      // Only the exact type code counts as comparable. The operator argument is ignored.
      return (otherType == getTypeCode());
   }

}
