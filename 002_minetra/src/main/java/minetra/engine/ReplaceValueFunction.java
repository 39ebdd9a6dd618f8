/*
 * Queues a replacement of a node's content. callTyped evaluates the second argument into nodes of
 * the target's document, registers a ReplaceValueModification on the query context and returns an
 * empty result at once. The change is made later, when apply runs. For elements and documents the
 * children are replaced by the new nodes; for attributes, text, processing instructions and
 * comments the node value becomes the joined string values.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Implementation of the minetra:replace-value-of function
 */
public class ReplaceValueFunction
    extends TypedFunction
{

    private static final SequenceType[] ARG_TYPES =
    new SequenceType[] {
        SequenceType.ofNodeType((short) 502, (short) 3),
        SequenceType.ITEM_STAR
    };
    
    
    public boolean checkNargs( int nargs )
    {
        return nargs == 2;
    }
    
    
    public SequenceType getType()
    {
        return SequenceType.ITEM_STAR;
    }
    
    
    @Override
    public ResultSequence callTyped(
            SourceInfo xsi,
            QueryContext context, 
            boolean sortResult,
            ResultSequence[] args )
    {
        // Only the first item of the first argument is read; an empty sequence queues nothing.
        XQueryValue parentVal = args[0].getNext();
        if( parentVal == null ) {
            return new ConstantValueResult( xsi, null );
        }
        
        PersistentNode parent = parentVal.asPersistentNode();
        ArrayList<PersistentNode> nodes = new ArrayList<PersistentNode>();
        // The second argument is turned into nodes of the target's document, and all of them are
        // collected before the modification is queued.
        ElementConstructor.ElementContentResult contents = new ElementConstructor.ElementContentResult( context, args[1], parent.getDocument(), true );
        for( PersistentNode node = contents.getNext();
             node != null;
             node = contents.getNext() )
        {
            nodes.add( node );
        }
        
        context.addModification(
                new ReplaceValueModification( xsi, parent, nodes ),
                xsi );
        
        return new ConstantValueResult( xsi, null );
    }
    
    
    @Override
    public SequenceType[] getTypes(int nargs )
    {
        return ARG_TYPES;
    }
    
    
    /**
     * Holds the target and the prepared value nodes; getNodes reports only the target as the node
     * it changes.
     */
    static class ReplaceValueModification
        implements Updatable
    {
        private final PersistentNode target;
        private final ArrayList<PersistentNode> values;
        private final SourceInfo info;


        public ReplaceValueModification( SourceInfo info,
                                         PersistentNode node,
                                         ArrayList<PersistentNode> nodes )
        {
            this.info = info;
            this.target = node;
            this.values = nodes;
        }
        
        
        public Collection<? extends PersistentNode> getNodes()
        {
            return Collections.singleton( target );
        }
        
        
        public void apply()
        {
            StringBuilder value;
            switch( target.getNodeType() ) {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
                {
                    PersistentNode sibling;
                    // the next sibling is read before the child is removed
                    for( PersistentNode child = target.getFirstChild();
                         child != null;
                         child = sibling ) {
                        sibling = child.getNextSibling();
                        target.removeNode( child );
                    }
                    // New children are appended in the order the second argument produced them.
                    for( PersistentNode val : values ) {
                        target.appendNode( (Node) val );
                    }
                    break;
                }
            case Node.ATTRIBUTE_NODE:
            case Node.TEXT_NODE:
                // The string values are joined with no separator; e.g. values "a" and "b" give
                // "ab".
                value = new StringBuilder();
                for( PersistentNode val : values ) {
                    value.append( val.asString() );
                }
                target.setNodeValue( value.toString() );
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                value = new StringBuilder();
                for( PersistentNode val : values ) {
                    value.append( val.asString() );
                }
                // The check runs on the joined string, so "a?" followed by ">b" is also rejected.
                if( value.indexOf("?>") != -1 ){
                    throw new MinetraXQueryErrorException( info, "XQDY0026", "The contents of a processing instruction may not contain '?>'." );
                }
                target.setNodeValue( value.toString() );
                break;
            case Node.COMMENT_NODE:
                value = new StringBuilder();
                for( PersistentNode val : values ) {
                    value.append( val.asString() );
                }
                // Example: "x-" and "-y" join to "x--y", which the second check rejects; a value
                // ending in "-" fails the first check; an empty value passes both.
                if( value.length() >= 1 && value.charAt( value.length() - 1 ) == '-' ){
                    throw new MinetraXQueryErrorException( info, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character." );
                }
                if( value.indexOf("--") != -1 ){
                    throw new MinetraXQueryErrorException( info, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--')." );
                }
                target.setNodeValue( value.toString() );
                break;
            // Any other type, such as an entity reference, is an internal error.
            default:
                throw new MinetraXQueryInternalException( info, "Unexpected node type in minetra:replace-value-of(): " + target.getNodeType() );
            }
        }
    }


    @Override
    public boolean isUpdating() {
        // Always true, matching the modification that callTyped queues.
        return true;
    }
}
