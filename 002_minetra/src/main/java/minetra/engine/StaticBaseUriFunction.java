/*
 * Zero-argument function that returns the query context's base URI as an AnyUriValue (type code
 * 331), or null when no base URI is set.
 */
package minetra.engine;

/**
 * Returns the base URI of the query context.
 *
 * @see FunctionBase
 */
public class StaticBaseUriFunction extends FunctionBase {

  @Override
  public XQueryValue evaluateArgs(
    SourceInfo info,
    QueryContext context,
    XQueryValue args[]
  ) {
    String baseURI = context.getBaseContext().getBaseURI();
    if (baseURI == null) {
      return null;
    }
    // The AnyUriValue constructor trims leading and trailing spaces from the URI.
    return new AnyUriValue(baseURI);
  }

  public boolean checkNargs(int argc) {
    return argc == 0;
  }

  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 331, (short) 3);
  }

  /**
   * No argument types, consistent with checkNargs accepting only zero arguments.
   */
  private static final SequenceType signature[] = new SequenceType[] {};

  @Override
  public SequenceType[] getTypes(int argc) {
    return signature;
  }
}
