package minetra.engine;

/**
 * Returns the day component of a single date argument as an integer value.
 */
public class DayFromDateTimeFunction extends FunctionBase
{
  private static final SequenceType[] signature = new SequenceType[] { SequenceType.ofAtomicType((short) 337, (short) 3) };

  /**
   * Exactly one argument is accepted, which matches the single entry in signature.
   */
  public boolean checkNargs(int nargs)
  {
    return nargs == 1;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
  {
    // Relies on the declared signature so the argument already holds a date value.
    DateTimeValue v = args[0].getDateTimeValue();
    return new IntegerValue(v.getDay());
  }

  public SequenceType getType()
  {
    return SequenceType.ofAtomicType((short) 305, (short) 3);
  }

  @Override
  public SequenceType[] getTypes(int argc)
  {
    // The same static array is returned for every argc.
    return signature;
  }
}
