/*
 * An XPath step over the preceding siblings of the context node, keeping elements whose namespace
 * URI code equals namespaceUriId whatever their local name. getFirstBooleanNode scans forward from
 * the parent's first child up to the context node, and getNextNode continues forward from the
 * cached node. currentIndex starts at getSize() and drops by one per further match, so positions
 * count back from the context node. Attributes, namespace nodes, points, ranges and the context
 * root yield nothing.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

public class NamespaceWildcardPrecedingSiblingIterator extends NamedTest{

    public NamespaceWildcardPrecedingSiblingIterator(QualifiedName name)
        throws XPathException{
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        resolveNameIds(contextNode.getLocationInfo());
        currentIndex = 0;

        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) ||
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) ||
            (contextNode.getNodeType() == MinetraLocationIf.POINT) ||
            (contextNode.getNodeType() == MinetraLocationIf.RANGE)) {
            cachedNode = null;
            return cachedNode;
        }

        // Inside the current context, the context root is treated as having no preceding siblings.
        if (contextNode.equals(contextRoot)) {
            cachedNode = null;
            return cachedNode;
        }

        // The scan runs forward, so the first match returned is the sibling farthest from the
        // context node. The loop stops once it reaches the context node itself.
        cachedNode = (PathNode) contextNode.getAxisParent(contextRoot).
            getFirstChild();
        while (!contextNode.equals(cachedNode)) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cachedNode).getUriCode() ==
                    namespaceUriId) {
                    // The first match takes the highest position; with 3 matching siblings, the
                    // positions run 3, 2, 1.
                    currentIndex = getSize();
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode()
           throws XPathException
    {
        // cachedNode is dereferenced straight away, so this may only follow a call that returned a
        // non-null node.
        cachedNode = (PathNode) cachedNode.getNextSibling();
        while (!contextNode.equals(cachedNode)) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cachedNode).getUriCode() ==
                    namespaceUriId) {
                    currentIndex--;
                    return cachedNode;
                }
            }
            cachedNode = (PathNode) cachedNode.getNextSibling();
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException{
        // -1 means not yet counted. The count walks backward with getPreviousSibling, comparing
        // each element's URI code to the code that location info gives for the qname's namespace
        // URI.
        if (size != -1) return size;
        size = 0;

        if ((contextNode.getNodeType() == Node.ATTRIBUTE_NODE) ||
            (contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) ||
            (contextNode.getNodeType() == MinetraLocationIf.POINT) ||
            (contextNode.getNodeType() == MinetraLocationIf.RANGE)) {
            return size;
        }

        if (contextNode.equals(contextRoot)) {
            return size;
        }

        contextNode.getLocationInfo().get(qname.getLocalPart());
        int nnsCode = contextNode.getLocationInfo().get(qname.getNamespaceUri());
        PathNode cNode = (PathNode) contextNode.getPreviousSibling();
        while (cNode != null) {
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                if (((ElementNode) cNode).getUriCode() ==
                    nnsCode) {
                    size++;
                }
            }
            cNode = (PathNode) cNode.getPreviousSibling();
        }

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy is built from qname alone and carries no position or cached node.
        return new NamespaceWildcardPrecedingSiblingIterator(qname);
    }
}
