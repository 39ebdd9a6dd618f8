package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 * Iterates the nodes following the context node in document order (descendants of the context
 * node excluded) whose node type is schemaType, where a text type also matches CDATA.
 */
public class TypedFollowingIterator extends TypedItem {

    public TypedFollowingIterator(short schemaType) throws XPathException {
        super(schemaType);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        // match moves forward to the first node of schemaType, so currentIndex counts matches
        // only.
        cachedNode = match(findStartNode());
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Resumes after the last returned node, so cachedNode must be non-null here.
        cachedNode = match(nextNode(cachedNode));
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        if (size != -1)
            return size;
        size = 0;
        // Walks the same sequence as the iteration, using its own cursor.
        for (PathNode n = match(findStartNode()); n != null; n = match(nextNode(n)))
            size++;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new TypedFollowingIterator(schemaType);
    }

    private PathNode match(PathNode node) throws XPathException {
        while (node != null) {
            short type = node.getNodeType();
            // A text test also accepts CDATA sections. Every other type must be equal.
            if (type == schemaType || (schemaType == Node.TEXT_NODE && type == Node.CDATA_SECTION_NODE))
                return node;
            node = nextNode(node);
        }
        return null;
    }

    /** The first node after the context node that is not one of its descendants. */
    private PathNode findStartNode() throws XPathException {
        PathNode node = contextNode;
        // The context root has no following nodes.
        if (node.equals(contextRoot))
            return null;
        // 301: point, 302: range, 2: attribute, 202: virtual node
        if (node.getNodeType() == MinetraLocationIf.POINT)
            node = contextNode.getLocationEnd();
        else if (node.getNodeType() == MinetraLocationIf.RANGE)
            node = contextNode.getLocationStart().getLocationEnd();
        else if (node.getNodeType() == Node.ATTRIBUTE_NODE)
            return nextNode((PathNode) ((AttributeNode) node).getOwnerElement());
        else if (node.getNodeType() == MinetraNodeIf.NAMESPACE_NODE)
            node = (PathNode) node.getParentNode();
        // following moves only to siblings, never into children, so the context node's descendants
        // are skipped.
        return following(node);
    }

    /** Next sibling of node or of its nearest ancestor inside contextRoot. */
    private PathNode following(PathNode node) throws XPathException {
        // Climbing stops at contextRoot, so nodes outside it are never reached.
        while (!node.equals(contextRoot)) {
            if (node.getNextSibling() != null)
                return (PathNode) node.getNextSibling();
            node = node.getAxisParent(contextRoot);
        }
        return null;
    }

    /** Document order: first child, else the next sibling of this node or of an ancestor. */
    private PathNode nextNode(PathNode node) throws XPathException {
        if (node.hasChildNodes())
            return (PathNode) node.getFirstChild();
        return following(node);
    }
}
