/*
 * Iterates the elements with a given local name and namespace URI under the context node, using a
 * name-filtered tree walker obtained from the persistent node. getFirstBooleanNode creates the
 * walker and getNextNode continues on it, so getFirstBooleanNode must be called first; point and
 * range contexts yield no nodes. getSize counts with a separate walker and caches the count.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

public class NamedDescendantOrSelfIterator extends NamedTest {

    private transient MinetraTreeWalkerIf treeWalker;

    public NamedDescendantOrSelfIterator(QualifiedName name) throws XPathException {
        super(name);
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        currentIndex = 0;
        // Points and ranges give an empty result and are never cast to PersistentNode.
        if (contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cachedNode = null;
            return cachedNode;
        }

        cachedNode = contextNode;
        PersistentNode root = (PersistentNode) cachedNode;
        treeWalker = root.getElementsByTagNameWalkerNS(qname.getLocalPart(), qname.getNamespaceUri());
        cachedNode = (PathNode) treeWalker.firstNode();

        if (cachedNode != null) {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {

        cachedNode = (PathNode) treeWalker.nextNode();

        if (cachedNode != null) {
            currentIndex++;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws XPathException {
        // count size of [x]::* nodeset by iterating over all the elements
        if (size != -1) {
            return size;
        }
        int npfCode = 0;
        int nnsCode = 0;
        // The count is cached in size, where -1 means not yet counted; a point or range context
        // caches 0.
        size = 0;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT || contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            return size;
        }

        PathNode cNode = contextNode;
        PersistentNode root = (PersistentNode) cNode;
        // A walker of its own leaves the iteration's treeWalker and cachedNode untouched.
        MinetraTreeWalkerIf currentWalker = root.getElementsByTagNameWalkerNS(qname.getLocalPart(), qname.getNamespaceUri());

        cNode = (PathNode) currentWalker.firstNode();
        while (cNode != null) {
            size++;
            cNode = (PathNode) currentWalker.nextNode();
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new NamedDescendantOrSelfIterator(qname);
    }
}
