/*
 * Function of exactly one argument that resolves the argument as a QName in the query's scope and
 * returns its local part as a string value.
 */
package minetra.engine;

public class LocalNameFromQNameFunction extends FunctionBase {

    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context, XQueryValue[] args) {
        QNameValue qname = args[0].getQNameValue(context.getScope());
        return new StringValue(qname.getLocalName(), (short) 323);
    }

    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 323);
    }

    private static final SequenceType[] signature = new SequenceType[] {
        SequenceType.ofAtomicType((short) 332, (short) 3)
    };
    /**
     * The same one-entry signature is returned for any index i, which fits the single argument
     * that checkNargs allows.
     */
    @Override
    public SequenceType[] getTypes(int i) {
        return signature;
    }

}
