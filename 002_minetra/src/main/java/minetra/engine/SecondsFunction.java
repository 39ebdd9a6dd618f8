/*
 * Adds the seconds and nanoseconds of the single argument's date/time value into one exact
 * decimal. checkNargs allows exactly one argument, and the signature and result type declare it by
 * type code.
 */
package minetra.engine;

import java.math.BigDecimal;

/**
 * Library extension function that returns the seconds and fraction seconds
 * of a date/time value as a decimal.
 */
public class SecondsFunction extends FunctionBase
{


  public SecondsFunction()
  {
  }


  public boolean checkNargs( int nargs )
  {
    return nargs == 1;
  }


  @Override
  public XQueryValue evaluateArgs( SourceInfo errorinfo, QueryContext context, XQueryValue[] params )
  {

    final DateTimeValue dateTime = params[0].getDateTimeValue();
    final BigDecimal    seconds  = new BigDecimal( dateTime.getSecond() );
    final BigDecimal    nanos    = new BigDecimal( dateTime.getNanos() );
    // movePointLeft(9) turns nanos into a fraction, so 30 seconds and 250000000 nanos give
    // 30.250000000.
    return new DecimalValue( seconds.add( nanos.movePointLeft( 9 ) ) );
  }


  public SequenceType getType()
  {
    return SequenceType.ofAtomicType( (short) 304, (short) 3 );
  }


  private static final SequenceType[] signature = new SequenceType[]{
          SequenceType.ofAtomicType( (short) 337, (short) 3 )};


  @Override
  public SequenceType[] getTypes( int argc )
  {
    return signature;
  }
}
