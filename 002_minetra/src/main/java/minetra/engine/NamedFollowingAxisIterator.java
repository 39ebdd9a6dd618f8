/*
 * Iterator for the following axis, restricted to elements with one qualified name and bounded by
 * the context root. It finds the first node after the context node, then walks forward in document
 * order (first child, else the next sibling of the node or of its nearest ancestor) and keeps
 * elements whose local-name and namespace codes match. Those codes are looked up from a node's
 * location info, so they are resolved again whenever the walk leaves a library child that does not
 * lock with its parent. getSize repeats the walk with its own codes and leaves the iteration state
 * alone.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 * Returns all following nodes matching the node test.
 */
public class NamedFollowingAxisIterator extends NamedTest
{

    public NamedFollowingAxisIterator(QualifiedName name) throws XPathException
    {
        super(name);
    }

    /* (non-Javadoc)
     * @see minetra.engine.XPathNodeIterator#getFirstNode()
     */
    @Override
    public PathNode getFirstNode() throws XPathException
    {
        return getFirstBooleanNode();
    }

    private PathNode findStartNode() throws XPathException
    {
        PathNode cNode = contextNode;

        // Nothing follows the context root itself within this bounded walk.
        if (cNode.equals(contextRoot))
            return null;

        // 301: private node, 302: virtual private node, 2: attribute, 202: virtual node
        if (contextNode.getNodeType() == MinetraLocationIf.POINT)
            cNode = contextNode.getLocationEnd();
        else if (cNode.getNodeType() == MinetraLocationIf.RANGE)
            cNode = contextNode.getLocationStart().getLocationEnd();
        else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
            // step up to the owner of the attribute
            cNode = ((AttributeNode) cNode).getOwnerElement();
        else if (cNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
            cNode = (PathNode) cNode.getParentNode();

        // Climbs until it finds a node with a next sibling, and that sibling is the start;
        // reaching contextRoot means nothing follows.
        while (!cNode.equals(contextRoot))
        {
            if (cNode.getNextSibling() != null)
                return (PathNode) cNode.getNextSibling();
            else
                cNode = cNode.getAxisParent(contextRoot);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see minetra.engine.XPathNodeIterator#getFirstBooleanNode()
     */
    @Override
    public PathNode getFirstBooleanNode() throws XPathException
    {
        currentIndex = 0;
        cachedNode = findStartNode();
        if (cachedNode != null)
        {
            // The name codes must come from the start node's location before the first comparison.
            resolveNameIds(cachedNode.getLocationInfo());
        }

        while (cachedNode != null)
        {
            // 1: element node
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getLocalNameCode() == localNameId
                    && ((ElementNode) cachedNode).getUriCode() == namespaceUriId)
            {
                currentIndex++;
                break;
            }
            PathNode oldNode = cachedNode;
            cachedNode = nextNode(cachedNode);
            // The codes belong to a location, so leaving a library child that does not lock with
            // its parent needs a fresh lookup for the new node.
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                resolveNameIds(cachedNode.getLocationInfo());
            }

        }

        return cachedNode;
    }

    /* (non-Javadoc)
     * @see minetra.engine.XPathNodeIterator#getNextNode()
     */
    @Override
    public PathNode getNextNode() throws XPathException
    {
        // Resumes after the last match, so a first-node call must come first to set cachedNode and
        // the codes.
        PathNode oldNode = cachedNode;
        cachedNode = nextNode(cachedNode);
        if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent())
        {
            resolveNameIds(cachedNode.getLocationInfo());
        }
        while (cachedNode != null)
        {
            // 1: element node
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cachedNode).getLocalNameCode() == localNameId
                    && ((ElementNode) cachedNode).getUriCode() == namespaceUriId)
            {
                currentIndex++;
                break;
            }
            oldNode = cachedNode;
            cachedNode = nextNode(cachedNode);
            if (cachedNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                resolveNameIds(cachedNode.getLocationInfo());
            }

        }

        return cachedNode;
    }

    /* (non-Javadoc)
     * @see minetra.engine.XPathNodeIterator#getSize()
     */
    @Override
    public int getSize() throws XPathException
    {
        // -1 marks an uncounted size; the count is cached after the first full walk.
        if (size != -1)
            return size;

        int npfCode = 0;
        int nnsCode = 0;

        size = 0;
        PathNode cNode = findStartNode();
        if (cNode != null)
        {
            // Local codes keep the count from changing the localNameId and namespaceUriId that the
            // iteration uses.
            npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
            nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        }
        while (cNode != null)
        {
            // 1: element node
            if (cNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) cNode).getLocalNameCode() == npfCode
                    && ((ElementNode) cNode).getUriCode() == nnsCode)
                size++;
            PathNode oldNode = cNode;
            cNode = nextNode(cNode);
            if (cNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent())
            {
                npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
                nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
            }
        }

        return size;
    }

    private PathNode nextNode(PathNode aNode) throws XPathException
    {

        // Descendants come before following siblings, which gives document order. Example: for a
        // root with children A (holding B) and C, starting at A gives B, then C, then null.
        if (aNode.hasChildNodes())
            return (PathNode) aNode.getFirstChild();

        while (!aNode.equals(contextRoot))
        {
            if (aNode.getNextSibling() != null)
                return (PathNode) aNode.getNextSibling();
            else
                aNode = aNode.getAxisParent(contextRoot);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see minetra.engine.XPathNodeIterator#copyNodeSet()
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException
    {
        // The copy keeps only the name; the context and position are set later.
        return new NamedFollowingAxisIterator(qname);
    }

}
