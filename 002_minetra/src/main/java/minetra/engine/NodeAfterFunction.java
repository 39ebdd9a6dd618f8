package minetra.engine;

/**
 * Two-argument node comparison that is true when the first node comes after the second in node
 * order.
 */
public class NodeAfterFunction extends FunctionBase
{
  /**
   * Each argument is exactly one node.
   */
  private static final SequenceType[] signature = new SequenceType[] { SequenceType.NODE_ONE, SequenceType.NODE_ONE };

  public boolean checkNargs(int nargs)
  {
    return nargs == 2;
  }

  /**
   * Only a positive comparison gives true, so a comparison result of 0 yields false.
   */
  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args)
  {
    // Arguments are exactly one node each, as the signature requires.
    return AtomicBooleanValue.valueOf(NodeOrder.compare(args[0], args[1]) > 0);
  }

  public SequenceType getType()
  {
    return SequenceType.BOOLEAN;
  }

  @Override
  public SequenceType[] getTypes(int argc)
  {
    return signature;
  }
}
