/*
 * Lists the namespace prefixes in scope for one element argument. The result sequence computes
 * every prefix in its constructor. It adds "xml" first, then the names of the namespace nodes on
 * the element and on each element ancestor, and stops at the first parent that is missing or not
 * an element. getNext then hands out the collected prefixes one at a time as string values.
 */
package minetra.engine;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Node;

public class InScopePrefixesFunction extends TypedFunction
{
    /**
     * The single parameter is an element node.
     */
    private static final SequenceType[] signature = new SequenceType[] {
        SequenceType.ofNodeType(Node.ELEMENT_NODE, (short) 0) };
        
    public boolean checkNargs(int argc)
    {
        return argc == 1;
    }

    public SequenceType getType()
    {
        return SequenceType.ofAtomicType((short) 318, (short) 1);
    }
    
    class InScopePrefixesResult extends ResultSequence
    {
        private Iterator<String> prefixIterator;

        public InScopePrefixesResult(
            SourceInfo info, 
            QueryContext context, 
            ResultSequence[] args)
        {
            super(info, context);

            XQueryValue paramVal = args[0].getValue();
            ElementNode currElement = (ElementNode) paramVal.asPersistentNode();
            Iterator<NamespaceNode> iterator = currElement.getNamespaceNodes();
            Set<String> prefixes = new LinkedHashSet<String>();
           
            // The set drops duplicates and keeps first-insertion order, so "xml" always comes
            // first, and a prefix declared on both the element and an ancestor appears once, at
            // the element's position.
            prefixes.add("xml");

            // collect the prefixes of this element and all its element ancestors
            for (;;)
            {
                while (iterator.hasNext())
                {
                    String prefix = iterator.next().getNodeName();
                    prefixes.add(prefix);
                }
                PersistentNode val = currElement.getParent();
                // The walk stops at a missing parent or at a non-element parent such as a document
                // node, so only element ancestors contribute.
                if (val == null || val.getNodeType() != Node.ELEMENT_NODE)
                {
                    break;
                }
                currElement = (ElementNode) val;
                iterator = currElement.getNamespaceNodes();
            }
            this.prefixIterator = prefixes.iterator();
        }
        
        @Override
        public XQueryValue getNext()
        {
            if (this.prefixIterator.hasNext())
            {
                String prefix = this.prefixIterator.next();
                // A namespace node named "xmlns" is reported as an empty StringValue built without
                // a type code, unlike the other prefixes.
                if (prefix.equals("xmlns"))
                {
                    return new StringValue("");
                }
                return new StringValue(prefix, (short) 323);
            }
            // Null marks the end of the sequence.
            return null;
        }
        
        @Override
        public int getProperties()
        {
            return 6;
        }
    }

    @Override
    public ResultSequence callTyped(
        SourceInfo info, 
        QueryContext context,
        boolean ordered, 
        ResultSequence[] args)
    {
        return new InScopePrefixesResult(info, context, args);
    }

    @Override
    public SequenceType[] getTypes(int argc)
    {
        return signature;
    }
}
