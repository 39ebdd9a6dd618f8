package minetra.engine;

/*
 * Returns the namespace URI of a QName argument.
 *
 */
public class NamespaceUriFromQNameFunction extends FunctionBase {

    /**
     * A single argument, the QName; checkNargs() accepts exactly one.
     */
    private static final SequenceType signature[] = new SequenceType[]{
        SequenceType.ofAtomicType((short) 332, (short) 3)
    };

	public boolean checkNargs(int nargs) {
        return nargs == 1;
	}
	
	@Override
	public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
		// The QName is bound to the current scope before its URI is read. A QName with no URI
		// yields null rather than an AnyUriValue.
		QNameValue value = args[0].getQNameValue(context.getScope());
        String uri = value.getURI();
        if (uri == null) return null;
        else return new AnyUriValue(uri);
	}

	public SequenceType getType() {
		// This is the same result type that NamespaceUriForPrefixFunction.getType() declares.
		return SequenceType.ofAtomicType((short) 331, (short) 3);
	}

	@Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
