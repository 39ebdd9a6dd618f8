package minetra.engine;

import org.w3c.dom.Node;

/**Node iterator for the self axis: yields the context node when it is an element in the tested namespace.*/
public class
NamespaceSelfIterator extends NamedTest
{
    /**Make a node iterator for the given name.*/
    public
    NamespaceSelfIterator (final QualifiedName qname) throws XPathException
    {
        super(qname);
    }
    
    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    /**
     * The self axis yields at most one node. currentIndex becomes 1 only when the context node is
     * an element whose namespace code matches.
     */
    @Override
    public PathNode getFirstBooleanNode() throws XPathException {        
        // The ids are resolved against the context node's own location info before namespaceUriId
        // is compared.
        resolveNameIds(contextNode.getLocationInfo());

        currentIndex = 0;
        cachedNode = contextNode;
        // node type 1 is an element
        if (cachedNode.getNodeType() != Node.ELEMENT_NODE || ((ElementNode) cachedNode).getNamespaceCode() != namespaceUriId ) {
            // The assignment clears cachedNode and returns null in one step.
            return cachedNode = null;
        } else {
            currentIndex++;
            return cachedNode;
        }
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // There is never a second node on the self axis.
        return cachedNode = null;
    }
    
    @Override
    public int getSize() throws XPathException {
        // A cached size is reused; -1 means not yet computed. When there is no match, the size
        // is 0.
        if (size != -1) return size;
        int nameCode = contextNode.getLocationInfo().get(qname.getLocalPart());
        // The codes are held in locals, so getSize() changes only the cached size.
        int nnsCode = contextNode.getLocationInfo().get(qname.getNamespaceUri());
        PathNode cNode = contextNode;
        if (cNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cNode).getNamespaceCode() ==  nnsCode) {
            return size = 1;
        } else {
            return size = 0;
        }
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy carries only the name, not the context node or size.
        return new NamespaceSelfIterator(qname);
    }
}
