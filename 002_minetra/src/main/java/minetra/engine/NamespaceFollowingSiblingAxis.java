/*
 * Walks the following siblings of the context node and yields only element nodes whose namespace
 * URI code equals namespaceUriId, one per call. getFirstBooleanNode resets the walk and must come
 * before getNextNode, which resumes from cachedNode. currentIndex counts the matches returned so
 * far. getSize counts the same matches on its own walk and caches the result in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 <table><tr><td bgcolor="yellow">
 NotThreadSafe
 </td></tr></table>
 */

public
class NamespaceFollowingSiblingAxis extends NamedTest {

    public
    NamespaceFollowingSiblingAxis(final QualifiedName qname) throws XPathException {
        super(qname);
    }

    @Override
    public
    PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public
    PathNode getFirstBooleanNode() throws XPathException {
        // Name codes are resolved against the context node's location info before any sibling is
        // compared.
        resolveNameIds(contextNode.getLocationInfo());
        currentIndex=0;
        // Attribute and namespace nodes have no siblings on this axis, so the result is empty.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                cachedNode=null;
        } else {
            // A context equal to the context root yields nothing, so the walk never leaves the
            // root.
            if (!contextNode.equals(contextRoot)) {
                cachedNode = (PathNode)(contextNode.getNextSibling());
                while (cachedNode != null) {
                    if (cachedNode.getNodeType() == Node.ELEMENT_NODE &&
                        ((ElementNode)cachedNode).getUriCode() == namespaceUriId) {
                            currentIndex++;
                            break;
                    }
                    cachedNode = (PathNode)(cachedNode.getNextSibling());
                }
            } else {
                cachedNode=null;
            }
        }
        return cachedNode;
    }

    @Override
    public
    PathNode getNextNode() throws XPathException {
        // Valid only while cachedNode is non-null, that is, after a first-node call or an earlier
        // getNextNode returned a node.
        cachedNode = (PathNode)(cachedNode.getNextSibling());
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE &&
                ((ElementNode)cachedNode).getUriCode() == namespaceUriId) {
                    currentIndex++;
                    break;
            }
            cachedNode = (PathNode)(cachedNode.getNextSibling());
        }
        return cachedNode;
    }

    @Override
    public
    int getSize() throws XPathException {
        // -1 means not yet computed; after the first call the cached count is returned.
        if (size != -1) return size;
        size = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE ||
            contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE ||
            contextNode.equals(contextRoot)) return size;
        int nCode = contextNode.getLocationInfo().get(qname.getLocalPart());
        // The namespace code is looked up directly from the location info, so getSize does not
        // depend on a prior first-node call.
        int nnsCode = contextNode.getLocationInfo().get(qname.getNamespaceUri());
        PathNode cNode = (PathNode)(contextNode.getNextSibling());
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE &&
                ((ElementNode)cNode).getUriCode() == nnsCode) {
                    size++;
            }
            cNode = (PathNode)(cNode.getNextSibling());
        }
        return size;
    }

    @Override
    public
    XPathNodeIterator copyNodeSet () throws XPathException {
        // The copy carries only the name; context and position are not copied.
        return new NamespaceFollowingSiblingAxis(qname);
    }
}
