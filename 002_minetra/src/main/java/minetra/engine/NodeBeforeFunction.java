package minetra.engine;

public class NodeBeforeFunction extends FunctionBase {

  /**
   * Exactly two arguments are accepted, and the signature requires each to be a single node.
   */
  public boolean checkNargs(int nargs) {
    return nargs == 2;
  }

  @Override
  public XQueryValue evaluateArgs(
    SourceInfo info,
    QueryContext context,
    XQueryValue args[]
  ) {
    // The result is true only when NodeOrder puts the first node strictly before the second; equal
    // nodes give false.
    return (
      AtomicBooleanValue.valueOf(NodeOrder.compare(args[0], args[1]) < 0)
    );

  }

  public SequenceType getType() {
    return SequenceType.BOOLEAN;
  }

  /**
   * getTypes returns this same two-entry array whatever argc it is given.
   */
  private static final SequenceType signature[] = new SequenceType[] {
    SequenceType.NODE_ONE,
    SequenceType.NODE_ONE,
  };

  @Override
  public SequenceType[] getTypes(int argc) {
    return signature;
  }

}
