package minetra.engine;

/**
 * Returns the minute part of its single argument, which is read as a DayTimeDuration.
 */
public class MinutesFromDurationFunction extends BuiltInFunction {

  public boolean checkNargs(int nargs) {
    return nargs == 1;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue args[]) {
    // This assumes the argument is present and holds a date-time value; an empty argument is not
    // handled here.
    DayTimeDuration dateTime = args[0].getDayTimeDuration();
    return new IntegerValue(dateTime.getMinute());
  }

  /**
   * One parameter entry, matching the one argument checkNargs accepts.
   */
  private static final SequenceType signature[] = new SequenceType[] {
    SequenceType.ofAtomicType((short) 336, (short) 3),
  };

  @Override
  public SequenceType[] getTypes(int argc) {
    return signature;
  }
}
