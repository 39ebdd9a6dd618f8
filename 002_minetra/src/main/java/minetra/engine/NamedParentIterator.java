/*
 * Selects the parent of the context node when that parent is an element with a given qualified
 * name, so it yields at most one node. For a POINT context the candidate is its location end, for
 * a RANGE it is the end of its start, and otherwise it is the axis parent bounded by contextRoot.
 * getFirstNode and getFirstBooleanNode compute and cache the match, and getNextNode always ends
 * the iteration. getSize evaluates the same match separately and caches the count in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import org.w3c.dom.Node;

public class NamedParentIterator extends NamedTest {

    public NamedParentIterator(QualifiedName name) throws XPathException {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // Reset so that repeated calls restart the single-node iteration; it becomes 1 only when
        // the candidate matches.
        currentIndex = 0;

        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cachedNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cachedNode = contextNode.getAxisParent(contextRoot);
        }
        if (cachedNode == null) {
            return cachedNode;
        }

        // Name codes are resolved against the candidate's own location info before its local name
        // and namespace codes are compared.
        resolveNameIds(cachedNode.getLocationInfo());
        if (cachedNode.getNodeType() == Node.ELEMENT_NODE &&
            ((ElementNode)cachedNode).getLocalNameCode() == localNameId &&
            ((ElementNode)cachedNode).getUriCode() == namespaceUriId) {
            currentIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // The parent axis holds at most one node, which getFirstBooleanNode already returned.
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A size of -1 means not yet computed; once set, the answer is reused without re-reading
        // the context.
        if (size != -1) {
            return size;
        }
        size = 0;
        PathNode cNode;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode.getAxisParent(contextRoot);
        }
        if (cNode == null) {
            return size;
        }

        // Looks the codes up directly instead of through resolveNameIds, so localNameId and
        // namespaceUriId are left as they were.
        int npfCode = cNode.getLocationInfo().get(qname.getLocalPart());
        int nnsCode = cNode.getLocationInfo().get(qname.getNamespaceUri());
        if ((cNode.getNodeType() == Node.ELEMENT_NODE) &&
                (((ElementNode)cNode).getLocalNameCode() == npfCode) &&
                (((ElementNode)cNode).getUriCode() == nnsCode)) {
            size = 1;
        }

        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        // The copy is built from the name alone, not from this iterator's context or cached node.
        return new NamedParentIterator(qname);
    }

}
