package minetra.engine;

/**
 * Imports its single argument, which must be a persistent node, through the collection registry.
 */
public class ImportNodeFunction extends FunctionBase {
    public boolean checkNargs(int nargs) {
        return (nargs == 1);
    }

    public XQueryValue evaluateArgs(SourceInfo info, QueryContext ctx, XQueryValue[] args) {
        return ctx.getCollectionRegistry().importNode(args[0].asPersistentNode(), true);
    }

    public SequenceType getType() {
        return SequenceType.ofNodeType((short) 502, (short) 0);
    }
    
    @Override
    public SequenceType[] getTypes(int argc)
    {
        return new SequenceType[] { SequenceType.ofNodeType((short) 502, (short) 3) };
    }
}
