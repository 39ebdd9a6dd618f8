package minetra.engine;

/**
 * fn:namespace-uri($arg as node()?): the namespace URI of the node's name, the empty URI when the
 * name has no namespace or the argument is empty.
 */
public class NodeNamespaceUriFunction extends FunctionBase {
    private static final SequenceType[] signature = new SequenceType[]{SequenceType.ofNodeType((short) 502, (short) 3)};

    /**
     * Only the single-argument form is accepted.
     */
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        // Names without a namespace give null here, which becomes the empty URI as the function
        // requires.
        String uri = args[0].asPersistentNode().getNamespaceURI();
        return new AnyUriValue(uri == null ? "" : uri);
    }

    @Override
    public XQueryValue evaluateFallback(QueryContext context, XQueryValue[] args) {
        return new AnyUriValue("");
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 331);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
