package minetra.engine;

/**
 * Binary operator that applies the first argument's operation to the
 * second argument.
 */
public class AddYearMonthToDateTime extends FunctionBase {
  /**
   * Both arguments are single atomic values of the given types.
   */
  private static final SequenceType[] signature =
    {
      SequenceType.ofAtomicType((short) 337),
      SequenceType.ofAtomicType((short) 345)};

  /**
   * Exactly two arguments are accepted; getTypes returns the same two-entry signature regardless.
   */
  public boolean checkNargs(int nargs) {
    return nargs == 2;
  }
  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
    // The result is the first argument's add applied to the second.
    return args[0].add(info, args[1]);
  }
  @Override
  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 337);
  }
  @Override
  public SequenceType[] getTypes(int argc) {
    return AddYearMonthToDateTime.signature;
  }
}
