/*
 * Resolves the trimmed first argument as a QName in the context of the element given as the second
 * argument, through QNameValue.parseInContext; exactly two arguments are accepted.
 */
package minetra.engine;

/**
 * Function resolving a QName string against an element.
 */
public class ResolveQNameFunction extends FunctionBase {
  private final static SequenceType signature[] =
    new SequenceType[] {
      SequenceType.ofAtomicType((short) 318, (short) 3),
      SequenceType.ofNodeType((short) 1, (short) 0)};

  public boolean checkNargs(int nargs) {
    return nargs == 2;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
    // An absent first argument yields null instead of a QName.
    if (args[0] == null) {
      return null;
    }
    // Trimming lets surrounding whitespace through, so " p:a " resolves as "p:a".
    String qname = args[0].asString().trim();
    ElementNode element = (ElementNode) args[1];
    return QNameValue.parseInContext(element, qname, true);
  }

  @Override
  public boolean acceptsNullArgs() {
    return false;
  }

  @Override
  public SequenceType getType() {
    return SequenceType.ofAtomicType(
      (short) 332,
      (short) 3);
  }
  @Override
  public SequenceType[] getTypes(int argc) {
    return ResolveQNameFunction.signature;
  }
}
