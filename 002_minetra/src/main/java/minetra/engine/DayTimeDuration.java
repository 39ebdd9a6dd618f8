package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.math.BigDecimal;

import org.w3c.dom.TypeInfo;

/**
 * The dayTimeDuration XQueryValue.
 * The day-time-duration type represents a duration in days, hours, minutes and seconds.
 * <p>
 * To represent the value of a dayTimeDuration value, it isn't possible to use
 * XMLSchema's sign, year, month, day, hour, minute, second, nanosecond scheme,
 * because for example, 30 hours is equivalent to 1 day and 6 hours,
 * or to 29 hours and 3600 seconds. Given a particular totalSeconds value,
 * only one dayTimeDuration value is chosen for this totalSeconds value.
 * <p>
 * In this class the day is separated from the time, the seconds separated
 * into normal and nano seconds. All values are signed.
 * The day value is an integer value.
 * The hour value is an integer value between -23 and 23.
 * The minute value is an integer value between -59 and 59.
 * The second value is an integer value between -59 and 59.
 * The nanoSecond value is an integer value between -999999999 and 999999999.
 */
public class DayTimeDuration extends AbstractDurationValue
{


  /**  the nanosecond field. */
  private int nanoSecond;
  /**  the second field. */
  private int second;
  /**  the minute field. */
  private int minute;
  /**  the hour field. */
  private int hour;
  /**  the day field. */
  private int day;


  /**
   * Creates a <code>DayTimeDuration</code> instance by parsing the given string.
   *
   * @param lex the lexical form of the duration
   */
  public DayTimeDuration( String lex )
  {
    // Passes null as the schema type information.
    this( null, lex );
  }


  /**
   * Creates a <code>DayTimeDuration</code> instance with the specified day, hour, minute, second and nanosecond values.
   * The second and nanoSecond may be any integer value, they'll get normalized according to the other values.
   * The same holds for the other values.
   *
   * @param day the day value
   * @param hour the hour value, can be any integer value
   * @param minute the minute value, can be any integer value
   * @param second the second value, can be any integer value
   * @param nanoSecond the nanosecond value, can be any integer value
   */
  public DayTimeDuration( int day, int hour, int minute, int second, int nanoSecond )
  {
    this.nanoSecond = nanoSecond;
    this.second     = second;
    this.minute     = minute;
    this.hour       = hour;
    this.day        = day;

    // Fields are stored raw and then normalized. For example (0, 30, 0, 0, 0) becomes day 1, hour
    // 6, because normalize rebuilds every field from totalSeconds().
    normalize();
  }


  /**
   * Parses the lexical form and keeps the given schema type information. The parsed fields are
   * brought into the ranges of this class by normalize, which runs only after the sign is applied.
   */
  public DayTimeDuration( TypeInfo schemaTypeInfo, String lex )
  {

    super( schemaTypeInfo );

    DateTimeParser parser = parseDateTime( lex );

    this.nanoSecond = parser.fractionNanos;
    this.second     = parser.second;
    this.minute     = parser.minute;
    this.hour       = parser.hour;
    this.day        = parser.day;

    // The sign is kept apart from the parsed field values. Negating all fields before normalize
    // gives every field the sign of the duration.
    if( parser.negative )
    {
      this.negate();
    }
    this.normalize();
  }


  /**
   * Creates a <code>DayTimeDuration</code> instance from the given duration values.
   * It creates a xs:dayTimeDuration value, for the given value in seconds and nanoseconds,
   * by normalizing the totalSeconds of these values into day, hour, minute, second and nanosecond values.
   *
   * @param nanoSeconds the number of nano seconds
   * @param seconds the number of seconds
   * @return the constructed <code>DayTimeDuration</code> instance
   */
  public static DayTimeDuration fromSeconds( long seconds, int nanoSeconds )
  {
    // Java's / and % truncate toward zero, so for negative seconds every field comes out zero or
    // negative. For example 90061 gives 1 day, 1 hour, 1 minute, 1 second. The constructor
    // normalizes any out-of-range nanoSeconds.
    int day = (int)( seconds / 86400L );
    seconds %= 86400L;
    int hour = (int)( seconds / 3600L );
    seconds %= 3600L;
    int minute = (int)( seconds / 60L );
    int second = (int)( seconds % 60L );

    return new DayTimeDuration( day, hour, minute, second, nanoSeconds );
  }


  public short getNodeType()
  {
    return 346;
  }


  public String getXQueryTypeName()
  {
    return "xs:dayTimeDuration";
  }


  /**
   * Returns the day value in the day-time-duration representation.
   *
   * @return the day value
   */
  public int getDay()
  {
    return day;
  }


  /**
   * Returns the hour value in the day-time-duration representation.
   *
   * @return the hour value
   */
  public int getHour()
  {
    return hour;
  }


  /**
   * Returns the minute value in the day-time-duration representation.
   *
   * @return the minute value
   */
  public int getMinute()
  {
    return minute;
  }


  /**
   * Returns the second value in the day-time-duration representation.
   *
   * @return the second value
   */
  public int getSecond()
  {
    return second;
  }


  /**
   * Returns the nanoSecond value in the day-time-duration representation.
   *
   * @return the nanoSecond value
   */
  public int getNanoSecond()
  {
    return nanoSecond;
  }


  /**
   * Returns true if the duration is negative.
   * This will be the case when at least one of the values is negative.
   *
   * @return boolean whether this <code>DayTimeDuration</code> is negative
   */
  public boolean isNegative()
  {
    // This is only a sign test because normalized fields all share one sign.
    return day < 0 || hour < 0 || minute < 0 || second < 0 || nanoSecond < 0;
  }


  /**
   * Returns true if the duration is zero.
   * This will be the case when all of the values are zero.
   *
   * @return boolean whether this <code>DayTimeDuration</code> represent a value of zero
   */
  public boolean isZero()
  {
    // This is a true zero test only because normalize rebuilds every field from the total. A zero
    // total can never leave a pair like day 1 with hour -24.
    return day == 0 && hour == 0 && minute == 0 && second == 0 && nanoSecond == 0;
  }


  @Override
  public DurationValue getDurationValue()
  {
    // Year and month are zero. The normalized fields are passed unchanged, so all seven arguments
    // share one sign.
    return new DurationValue( 0, 0, day, hour, minute, second, nanoSecond );
  }


  @Override
  public DayTimeDuration getDayTimeDuration()
  {
    // This instance itself is returned, not a copy. In-place methods such as addInPlace or negate
    // called on the result change this value, which is why add and subtract copy first.
    return this;
  }


  @Override
  public YearMonthDuration getYearMonthDuration()
  {
    return new DurationValue( 0, 0, this.day, this.hour, this.minute, this.second, this.nanoSecond ).getYearMonthDuration();
  }


  /**
   * Add other to this.
   * This results that this value might get un-normalized, it will be normalized,
   * so the signs might need negation.
   *
   * @param other the <code>DayTimeDuration</code> instance to be added
   * @return this DayTimeDuration, containing the result of the addition
   */
  public DayTimeDuration addInPlace( DayTimeDuration other )
  {
    // Field-wise sums can leave the ranges or mix signs. For example 1 day plus -1 hour gives day
    // 1, hour -1, which normalize turns into 0 days, 23 hours.
    this.day        += other.day;
    this.hour       += other.hour;
    this.minute     += other.minute;
    this.second     += other.second;
    this.nanoSecond += other.nanoSecond;

    // un-normalized values are allowed
    this.normalize();
    // Returning this lets add and subtract return the modified copy directly.
    return this;
  }


  @Override
  public XQueryValue divide( SourceInfo errorinfo, XQueryValue v )
  {
    switch( v.getTypeCode() )
    {
      case 302:
      case 303:
      case 304:
      case 305:
      case 347:
      case 349:
        {
          // This is checked before the reciprocal is taken, so the error reports a division rather
          // than a multiplication by INF.
          if( v.toNumericValue().isZero() )
          {
            throw new MinetraXQueryErrorException( errorinfo, "FODT0002", "Division by zero" );
          }
          // The zero test above runs on the numeric value, so a zero divisor never reaches 1 / d,
          // which would give an infinite factor.
          final double d = v.asDouble();

          // The reciprocal of NaN is NaN, so it is rejected here and the message names the
          // division.
          if( Double.isNaN( d ) )
          {
            throw new MinetraXQueryErrorException( errorinfo, "FOCA0005", "Division of a " + this.getXQueryTypeName() + " by NaN" );
          }
          // Division is done by scaling a copy by 1/d, so this value is left unchanged. For
          // example PT1H divided by 4 scales by 0.25 and gives PT15M.
          return this.copyDayTimeDuration().scale( errorinfo, ( 1 / d ) );
        }

      case 346:
        {
          final DayTimeDuration dtd = v.getDayTimeDuration();

          // A zero divisor would make BigDecimal.divide throw ArithmeticException, so it is
          // reported as FODT0002 first.
          if( dtd.isZero() )
          {
            throw new MinetraXQueryErrorException( errorinfo, "FODT0002", "Division by zero" );
          }
          // The ratio of total seconds is computed with 100 fractional digits, rounded half up.
          // For example PT1H div PT40M is 3600/2400 = 1.5.
          return new DecimalValue( totalSeconds().divide( v.getDayTimeDuration().totalSeconds(), 100, BigDecimal.ROUND_HALF_UP ) );
        }

      default:
        return super.divide( errorinfo, v );
    }
  }


  @Override
  public XQueryValue add( SourceInfo errorinfo, XQueryValue v )
  {
    switch( v.getTypeCode() )
    {
      case 337:
      case 338:
      case 339:
        // For these type codes the addition is handed to the other operand with the operands
        // swapped.
        return v.add( errorinfo, this );

      // addition with a dayTimeDuration
      case 346:
        final DayTimeDuration dtd = v.getDayTimeDuration();

        // addInPlace mutates its receiver, so a copy is used and this value stays unchanged.
        return this.copyDayTimeDuration().addInPlace( dtd );

      default:
        return super.add( errorinfo, v );
    }
  }


  @Override
  public XQueryValue subtract( SourceInfo errorinfo, XQueryValue v )
  {
    switch( v.getTypeCode() )
    {
      // subtraction with a dayTimeDuration
      case 346:
        final DayTimeDuration dtd = v.getDayTimeDuration();
        // The operand is negated on a copy, so neither operand is modified.
        return this.copyDayTimeDuration().addInPlace( dtd.copyDayTimeDuration().negate() );

      default:
        return super.subtract( errorinfo, v );
    }
  }


  @Override
  public XQueryValue multiply( SourceInfo errorinfo, XQueryValue v )
  {
    switch( v.getTypeCode() )
    {

      case 302:
      case 303:
      case 304:
      case 305:
      case 347:
      case 349:
        // scale mutates its receiver, so it is called on a copy.
        return this.copyDayTimeDuration().scale( errorinfo, v.asDouble() );

      default:
        return super.multiply( errorinfo, v );
    }
  }


  /**
   * Negates all values of this duration in place.
   *
   * @return this DayTimeDuration
   */
  public DayTimeDuration negate()
  {
    // The field ranges are symmetric around zero, so negating a normalized value leaves it
    // normalized.
    this.day        = -this.day;
    this.hour       = -this.hour;
    this.minute     = -this.minute;
    this.second     = -this.second;
    this.nanoSecond = -this.nanoSecond;
    return this;
  }


  /**
   * Normalizes the values of this <code>DayTimeDuration</code> object.
   *
   * @return the normalized DayTimeDuration
   */
  public DayTimeDuration normalize()
  {
    // The fields depend only on the total, so equal totals always give equal fields.
    // divideAndRemainder truncates toward zero, so the remainder has the sign of the total. For
    // example -90061.5 gives day -1, hour -1, minute -1, second -1, nanoSecond -500000000.
    final BigDecimal seconds            = totalSeconds();
    final BigDecimal[] divideAndRemainder = seconds.divideAndRemainder( BigDecimal.valueOf( 86400L ) );

    this.day = divideAndRemainder[0].intValue();

    // The magnitude of the remainder is below 86400, so its whole part fits in an int.
    int remainder = divideAndRemainder[1].intValue();

    // the fraction keeps the sign of the total, so all fields share one sign
    nanoSecond = divideAndRemainder[1].subtract( BigDecimal.valueOf( remainder ) ).movePointRight( 9 ).intValue();

    // The remainder lies between -86399 and 86399 and has the sign of the total. So hour stays
    // within -23 to 23, and minute and second within -59 to 59.
    this.hour   = remainder / 3600;
    remainder   %= 3600;
    this.minute = remainder / 60;
    this.second = remainder % 60;

    return this;
  }


  public int compareTo( DayTimeDuration other )
  {

    // Comparing field by field is valid only because both values are normalized with one shared
    // sign. For example -1 day against -23 hours gives -1, since -86400 < -82800.
    if( day < other.day )
    {
      return -1;
    }
    if( day > other.day )
    {
      return +1;
    }

    if( hour < other.hour )
    {
      return -1;
    }
    if( hour > other.hour )
    {
      return +1;
    }

    if( minute < other.minute )
    {
      return -1;
    }
    if( minute > other.minute )
    {
      return +1;
    }

    if( second < other.second )
    {
      return -1;
    }
    if( second > other.second )
    {
      return +1;
    }

    if( nanoSecond < other.nanoSecond )
    {
      return -1;
    }
    if( nanoSecond > other.nanoSecond )
    {
      return +1;
    }

    return 0;
  }


  /**
   * Returns a new <code>DayTimeDuration</code> with the same values.
   *
   * @return the copy
   */
  public DayTimeDuration copyDayTimeDuration()
  {
    // The copy goes through the normalizing constructor, and the fields are already normalized, so
    // the copy holds the same values.
    return new DayTimeDuration( day, hour, minute, second, nanoSecond );
  }


  @Override
  public String toString()
  {
    final StringBuilder result = new StringBuilder( 30 ); // PnDTnHnMnS

    // The sign is printed once and every field after it as an absolute value, which relies on all
    // fields sharing one sign.
    if( isNegative() )
    {
      result.append( '-' );
    }
    result.append( 'P' );

    // Alternative format
    if( hour == 0 && minute == 0 && second == 0 && nanoSecond == 0 )
    {
      // With no time part the output is days only, for example P2D. A zero duration is written
      // PT0S.
      if( day != 0 )
      {
        result.append( Math.abs( day ) + "D" );
      }
      else
      {
        // Default format for zero-length durations
        result.append( "T0S" );
      }
    }
    else
    {
      // Zero fields are left out, for example PT1H30M. 'T' is always safe here because at least
      // one time field is nonzero.
      result.append( day != 0 ? Math.abs( day ) + "D" : "" );
      result.append( 'T' );
      result.append( hour != 0 ? Math.abs( hour ) + "H" : "" );
      result.append( minute != 0 ? Math.abs( minute ) + "M" : "" );

      // A zero whole-second part is written only as the 0 before a fraction, for example PT0.5S.
      if( second != 0 )
      {
        result.append( Math.abs( second ) );
      }
      if( nanoSecond != 0 )
      {
        // Avoid values like "P.5S"
        if( second == 0 )
        {
          result.append( 0 );
        }
        result.append( '.' );
        // The absolute value is passed because the sign was already printed before the P.
        result.append( CalendarValue.formatFraction( Math.abs( nanoSecond ) ) );
      }
      if( second != 0 || nanoSecond != 0 )
      {
        result.append( 'S' );
      }
    }
    return result.toString();
  }


  /**
   * Returns the total number of seconds in this <code>DayTimeDuration</code>.
   *
   * @return a BigDecimal with the total value (in seconds) of this <code>DayTimeDuration</code>
   */
  public BigDecimal totalSeconds()
  {
    // BigDecimal avoids int overflow. The Horner form ((day*24+hour)*60+minute)*60+second gives
    // 90061 for 1 day, 1 hour, 1 minute, 1 second.
    BigDecimal seconds = new BigDecimal( this.day );
    seconds = seconds.multiply( BigDecimal.valueOf( 24 ) );
    seconds = seconds.add( BigDecimal.valueOf( hour ) );
    seconds = seconds.multiply( BigDecimal.valueOf( 60 ) );
    seconds = seconds.add( BigDecimal.valueOf( minute ) );
    seconds = seconds.multiply( BigDecimal.valueOf( 60 ) );
    seconds = seconds.add( BigDecimal.valueOf( second ) );

    BigDecimal nanoSeconds = new BigDecimal( nanoSecond );
    // This shifts nine decimal places, so 500000000 becomes 0.500000000.
    nanoSeconds = nanoSeconds.movePointLeft( 9 );
    seconds = seconds.add( nanoSeconds );

    return seconds;
  }


  /**
   * Scales this duration with the specified value.
   *
   * @param errorinfo source information attached to errors
   * @param factor the specified value to scale the duration with
   * @return the scaled <code>DayTimeDuration</code> with the given factor
   */
  private AbstractDurationValue scale( SourceInfo errorinfo, double factor )
  {
    // The long cast of NaN is 0 and of an infinity is Long.MAX_VALUE, so both are rejected before
    // the arithmetic below would quietly turn them into a meaningless duration.
    if( Double.isNaN( factor ) )
      throw new MinetraXQueryErrorException( errorinfo, "FOCA0005", "Multiplication of a "
                                                                  + this.getXQueryTypeName() + " with NaN" );
    else if( Double.isInfinite( factor ) )
      throw new MinetraXQueryErrorException( errorinfo, "FODT0002", "Multiplication of a "
                                                                  + this.getXQueryTypeName() + " with INF" );

    // Only the whole-second fields are scaled here. The nanoseconds are scaled separately below,
    // and f keeps the fractional seconds of the product.
    double dSeconds = factor * ( this.second + 60L * ( this.minute + 60L * ( this.hour + 24L * ( this.day ) ) ) );
    // The cast truncates toward zero, so f has the sign of the product. For example -2.5 gives
    // lSeconds -2 and f -0.5. The long factors keep the whole-second sum from overflowing int
    // before it becomes a double.
    double f        = dSeconds - (long)( dSeconds );
    long   lSeconds = (long)( dSeconds );

    // Truncating division gives every field the sign of the product.
    day    = (int)( lSeconds / 86400L );
    lSeconds %= 86400L;
    hour   = (int)( lSeconds / 3600L );
    lSeconds %= 3600L;
    minute = (int)( lSeconds / 60L );
    second = (int)( lSeconds % 60L );

    // For example PT1.5S times 3 gives 3 whole seconds with f = 0 and nanoSecond = 1500000000. The
    // carries below turn that into PT4.5S.
    nanoSecond = (int)Math.round( factor * nanoSecond + f * 1e9 );

    // normalize
    int i = nanoSecond / 1000000000;

    // Every carry uses truncating division, so a negative excess carries a negative amount. For
    // example nanoSecond -1500000000 moves -1 into second and leaves -500000000.
    nanoSecond -= i * 1000000000;
    second     += i;

    i      = second / 60;
    second -= i * 60;
    minute += i;

    i      = minute / 60;
    minute -= i * 60;
    hour   += i;

    // Carries ripple upward in order. So 23 hours, 59 minutes and 59 seconds plus one carried
    // second ends as one more day with all time fields zero.
    i    = hour / 24;
    hour -= i * 24;
    day  += i;

    return this;
  }
}
