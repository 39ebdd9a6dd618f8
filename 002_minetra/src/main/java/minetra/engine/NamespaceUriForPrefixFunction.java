package minetra.engine;

public class NamespaceUriForPrefixFunction extends FunctionBase {
  /**
   * Two arguments in this order: the prefix, then the context node. checkNargs() accepts exactly
   * two.
   */
  private static final SequenceType[] signature = new SequenceType[]{
    SequenceType.ofAtomicType((short) 318, (short) 3), // prefix
    SequenceType.ofNodeType((short) 1, (short) 0) // context
  };

  public NamespaceUriForPrefixFunction() {
    super();
  }

  public boolean checkNargs(int nargs) {
    return nargs == 2;
  }

  @Override
  public XQueryValue evaluateArgs(SourceInfo sourceInfo, QueryContext queryContext, XQueryValue[] args) {
    String prefix = null;
    // A null first argument leaves the prefix null, the same as an empty prefix: the default
    // namespace is looked up.
    if (args[0] != null) {
      prefix = args[0].asString();
      if (prefix.length() == 0)
        prefix = null; // a zero length prefix refers to the default namespace
    }
    PersistentNode node = args[1].asPersistentNode();
    // The lookup uses the namespaces in scope at this node. A null prefix asks DOM
    // lookupNamespaceURI for the default namespace.
    String result = node.lookupNamespaceURI(prefix);
    // An unbound prefix gives null rather than a URI value.
    if (result != null) {
      return new AnyUriValue(result);
    } else {
      return null;
    }
  }

  @Override
  public boolean acceptsNullArgs() {
    return false;
  }

  public SequenceType getType() {
    return SequenceType.ofAtomicType((short) 331, (short) 3);
  }

  @Override
  public SequenceType[] getTypes(int nargs) {
    return signature;
  }

}
