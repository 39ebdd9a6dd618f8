package minetra.engine;

/**
 * fn:base-uri($arg as node()?): the base URI of the node, empty when it has none.
 */
public class NodeBaseUriFunction extends FunctionBase {
    private static final SequenceType[] signature = new SequenceType[]{SequenceType.ofNodeType((short) 502, (short) 3)};

    /**
     * Exactly one argument is accepted, which matches the single entry in the signature array.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        String uri = args[0].asPersistentNode().getBaseURI();
        // A node with no base URI returns null instead of an empty string, and that null is this
        // function's empty result.
        return uri == null ? null : new AnyUriValue(uri);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
