package minetra.engine;

import org.w3c.dom.Node;

/**
 * Iterates the element children of the context node that lie in the namespace of the given name
 * (the child::prefix:* test).
 */
public class NamespaceChildAxis extends NamedTest {

    public NamespaceChildAxis(QualifiedName name) throws XPathException {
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
        cachedNode = match((PathNode) contextNode.getFirstChild(), namespaceUriId);
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // The previous call must have returned a node; matching restarts at that node's next
        // sibling.
        cachedNode = match((PathNode) cachedNode.getNextSibling(), namespaceUriId);
        if (cachedNode != null)
            currentIndex++;
        return cachedNode;
    }

    /** The first element from node on, along the siblings, whose namespace id is nsId. */
    private static PathNode match(PathNode node, int nsId) {
        // Only the namespace id is compared, so the local name of the qname plays no part.
        while (node != null && !(node.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) node).getNamespaceCode() == nsId))
            node = (PathNode) node.getNextSibling();
        return node;
    }

    @Override
    public int getSize() throws XPathException {
        if (size != -1)
            return size;
        // The id is looked up directly, leaving the namespaceUriId field used by iteration
        // untouched.
        int nsId = contextNode.getLocationInfo().get(qname.getNamespaceUri());
        size = 0;
        // Example: children a (in the namespace), a text node, b (in another namespace) and c (in
        // the namespace) give size 2.
        for (PathNode n = match((PathNode) contextNode.getFirstChild(), nsId); n != null; n = match((PathNode) n.getNextSibling(), nsId))
            size++;
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new NamespaceChildAxis(qname);
    }
}
