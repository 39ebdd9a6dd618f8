package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;

/**
 * Iterates, in document order, the descendants of the context node that are elements with the
 * given name (the descendant::name test). The context node itself is not included.
 */
public class NamedDescendantAxis extends NamedTest {

    public NamedDescendantAxis(QualifiedName name) throws XPathException {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // The ids come from the context node's location info. Elements are compared by these
        // integer codes, not by name strings, so the ids must be resolved before any comparison.
        resolveNameIds(contextNode.getLocationInfo());
        currentIndex = 0;
        // Points and ranges (301, 302) have no descendants.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = null;
            return null;
        }
        // The first candidate is next(contextNode), which is never the context itself. A context
        // without children therefore gives null at once.
        cachedNode = match(next(contextNode), localNameId, namespaceUriId);
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        cachedNode = match(next(cachedNode), localNameId, namespaceUriId);
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    /** The first matching element from node on, in document order below the context node. */
    private PathNode match(PathNode node, int nameId, int nsId) {
        // An element is skipped unless both its local name code and its namespace code equal the
        // given ids. Gives null once next runs out of nodes.
        while (node != null && !(node.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) node).getLocalNameCode() == nameId
                && ((ElementNode) node).getNamespaceCode() == nsId))
            node = next(node);
        return node;
    }

    /** The node after node in document order, staying below the context node. */
    private PathNode next(PathNode node) {
        if (node.hasChildNodes())
            return (PathNode) node.getFirstChild();
        // Climbing stops at contextNode, so nodes after the context's subtree are never reached.
        // For a leaf context, node equals contextNode at once and the result is null.
        while (node != null && !node.equals(contextNode)) {
            if (node.getNextSibling() != null)
                return (PathNode) node.getNextSibling();
            node = (PathNode) node.getParentNode();
        }
        return null;
    }

    @Override
    public int getSize() throws XPathException {
        if (size != -1)
            return size;
        size = 0;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE)
            return size;
        // The codes go into locals, so getSize leaves localNameId, namespaceUriId, cachedNode and
        // currentIndex of a running iteration untouched.
        int nameId = contextNode.getLocationInfo().get(qname.getLocalPart());
        int nsId = contextNode.getLocationInfo().get(qname.getNamespaceUri());
        for (PathNode n = match(next(contextNode), nameId, nsId); n != null; n = match(next(n), nameId, nsId))
            size++;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy carries only the name and starts with no context or cached size.
        return new NamedDescendantAxis(qname);
    }
}
