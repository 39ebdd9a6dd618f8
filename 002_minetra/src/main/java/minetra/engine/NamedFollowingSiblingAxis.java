/*
 * Iterates the following siblings of the context node that are elements whose local-name and
 * namespace codes equal those of the qualified name. getFirstBooleanNode finds the first match,
 * and getNextNode scans on from the cached node; both count matches in currentIndex. getSize
 * counts every match once and keeps the count. Attribute, namespace and context-root contexts
 * yield nothing.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import org.w3c.dom.Node;

/**
 * This class implements the following-sibling::E axis.
 * 
 */
public class NamedFollowingSiblingAxis extends NamedTest {

    public NamedFollowingSiblingAxis(QualifiedName name) throws XPathException {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // This is called before the early returns, so it runs for every context. getNextNode
        // compares against localNameId and namespaceUriId as they stand after this call.
        resolveNameIds(contextNode.getLocationInfo());
        currentIndex = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            // Attributes don't have siblings
            cachedNode = null;
            return cachedNode;
        }
        if (contextNode.equals(contextRoot)) {
            // The root node doesn't have siblings
            cachedNode = null;
            return cachedNode;
        }

        // The first match is found by scanning siblings; later matches scan on from it.
        for (cachedNode = (PathNode)contextNode.getNextSibling(); cachedNode != null;
             cachedNode = (PathNode)cachedNode.getNextSibling()) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE
                    && ((ElementNode)cachedNode).getLocalNameCode() == localNameId
                    && ((ElementNode)cachedNode).getNamespaceCode() == namespaceUriId) {
                currentIndex++;
                break;
            }
        }

        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Expects a non-null cachedNode, that is, an earlier call that returned a node.
        cachedNode = match((PathNode)cachedNode.getNextSibling(), localNameId, namespaceUriId);
        if (cachedNode != null) {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // Any size other than -1 was counted before and is returned as it is.
        if (size != -1) {
            return size;
        } else {
            size = 0;
        }
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
            // Attributes don't have siblings
            return size;
        }
        if (contextNode.equals(contextRoot)) {
            // The root node doesn't have siblings
            return size;
        }

        // The codes are looked up here directly, so getSize does not depend on getFirstBooleanNode
        // having run.
        final int npfCode = contextNode.getLocationInfo().get(
                qname.getLocalPart());
        final int nnsCode = contextNode.getLocationInfo().get(
                qname.getNamespaceUri());

        // Example: if the siblings after the context are b, a, c, a and the name is a, the first
        // loop stops at the first a. The second loop counts that a and the later one, giving 2.
        PathNode cNode = (PathNode)contextNode.getNextSibling();
        while (cNode != null
                && (cNode.getNodeType() != Node.ELEMENT_NODE
                        || ((ElementNode)cNode).getLocalNameCode() != npfCode || ((ElementNode)cNode).getNamespaceCode() != nnsCode)) {
            cNode = (PathNode)cNode.getNextSibling();
        }

        while (cNode != null) {
            size++;
            cNode = match((PathNode)cNode.getNextSibling(), npfCode, nnsCode);
        }

        return size;
    }

    /** The first element from node on, along the siblings, with the name codes. */
    private static PathNode match(PathNode node, int nameId, int nsId) {
        while (node != null && !(node.getNodeType() == Node.ELEMENT_NODE && ((ElementNode)node).getLocalNameCode() == nameId
                && ((ElementNode)node).getNamespaceCode() == nsId))
            node = (PathNode)node.getNextSibling();
        return node;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy is built from the qualified name alone.
        return new NamedFollowingSiblingAxis(qname);
    }

}
