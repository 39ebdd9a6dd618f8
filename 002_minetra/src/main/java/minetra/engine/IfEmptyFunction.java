package minetra.engine;

/**
 * Takes two arguments and returns the first one atomized when its value has a type definition;
 * otherwise it returns the second sequence unevaluated.
 */
public class IfEmptyFunction extends TypedFunction {
    /**
     * One entry per argument, in call order. The same array serves every argument count because
     * checkNargs admits only two.
     */
    private final static SequenceType[] argTypes=new SequenceType[] { SequenceType.ofNodeType((short) 502, (short) 3), SequenceType.ofAtomicType((short) 348) };
    
    public boolean checkNargs(int argc) {
        return argc==2;
    }
    
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }
    
    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean expectOrdered, ResultSequence[] nri) {
        XQueryValue o=nri[0].getValue();
        // A null first value, a node that is neither an element nor an attribute, or a node
        // without a type definition all fall through to the second argument.
        if(o!=null && typeDefinitionOf(o.asPersistentNode())!=null) return new ConstantValueResult(info, o).atomize();
        return nri[1];
    }
    
    @Override
    public SequenceType[] getTypes(int argc) {
        return argTypes;
    }

    /** Elements and attributes take their type from the schema of their document. */
    private static Object typeDefinitionOf(PersistentNode node) {
        if(node instanceof ElementNode) return ((ElementNode) node).getTypeDefinition();
        if(node instanceof AttributeNode) return ((AttributeNode) node).getTypeDefinition();
        return null;
    }
}
