/*
 * Returns the local name of the single node argument as a string. It falls back to the node name
 * when there is no local name, and to the empty string when both are null. evaluateFallback
 * returns the empty string without reading its arguments.
 */
package minetra.engine;

public class XQueryLocalNameFunction extends FunctionBase {
    public boolean checkNargs(int nargs) {
        return nargs == 1;
    }

    @Override
    public XQueryValue evaluateArgs(SourceInfo info, QueryContext context,
            XQueryValue[] args) {
        XQueryValue arg = args[0];
        String value;
        String name;
        if ((name = arg.asPersistentNode().getLocalName()) == null
                && (name = arg.asPersistentNode().getNodeName()) == null) {
            value = "";
        } else {
            value = name;
        }
        return new StringValue(value);
    }

    @Override
    public XQueryValue evaluateFallback(QueryContext context,
            XQueryValue[] args) {
        return new StringValue("");
    }
    
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 318);
    }

    private static final SequenceType[] signature = new SequenceType[] {
            SequenceType.ofNodeType((short) 502, (short) 3)
    };

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }
}
