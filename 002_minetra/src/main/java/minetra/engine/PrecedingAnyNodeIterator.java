/*
 * Walks, in document order and inside contextRoot, the nodes that come before a start node,
 * skipping that node's ancestors, as the XPath preceding axis does. It records the path from the
 * topmost axis parent down to the start node. For each parent on that path it then scans from the
 * parent's first child until it reaches the next path node, which serves as a sentinel.
 * getFirstBooleanNode sets up the path, its iterator and the sentinel, so it must run before
 * getNextNode. getSize repeats the scan only to count, caching the result in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

public class PrecedingAnyNodeIterator extends XPathNodeIterator {
    /**
     * Path from the topmost axis parent at index 0 down to the start node at the end.
     */
    private transient Vector ancestors;
    /**
     * Position along ancestors, shared by getFirstBooleanNode and getNextNode.
     */
    private transient Iterator ancestorIter;
    /**
     * Next path node below the parent being scanned; reaching it ends that parent's share of the
     * results.
     */
    private transient PathNode sentinel;

    public PrecedingAnyNodeIterator() throws XPathException {
    }

    @Override
    public PathNode getFirstNode() throws XPathException {
        return this.getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        if (this.contextNode.equals(this.contextRoot)) {
            this.cachedNode = null;
            return this.cachedNode;
        } else {
            // Points and ranges start from a location end, attributes from their owner element and
            // namespace nodes from their parent, because the child scan cannot start from them.
            // getSize maps them the same way.
            if (this.contextNode.getNodeType() == MinetraLocationIf.POINT) {
                this.cachedNode = this.contextNode.getLocationEnd();
            } else if (this.contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                this.cachedNode = this.contextNode.getLocationStart().getLocationEnd();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                this.cachedNode = ((AttributeNode)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                this.cachedNode = (PathNode)this.contextNode.getParentNode();
            } else {
                this.cachedNode = this.contextNode;
            }

            if (this.cachedNode.equals(this.contextRoot)) {
                this.cachedNode = null;
                return this.cachedNode;
            } else {
                // Prepends each axis parent so the list is root-first; for A2 under A under R it
                // becomes [R, A, A2].
                for(this.ancestors = new Vector(); this.cachedNode != null; this.cachedNode = this.cachedNode.getAxisParent(this.contextRoot)) {
                    this.ancestors.insertElementAt(this.cachedNode, 0);
                }

                this.currentIndex = 0;
                this.ancestorIter = this.ancestors.iterator();
                if (this.ancestorIter.hasNext()) {
                    this.cachedNode = (PathNode)this.ancestorIter.next();
                }

                // Descends until a parent's first child differs from the next path node, and that
                // child is the first result. In the example, R's first child is A, the sentinel,
                // so the walk moves on to A, whose first child A1 differs from A2 and is returned.
                while(this.ancestorIter.hasNext()) {
                    this.sentinel = (PathNode)this.ancestorIter.next();
                    this.cachedNode = (PathNode)this.cachedNode.getFirstChild();
                    if (!this.sentinel.equals(this.cachedNode)) {
                        // Positions count down from the size, so the last node returned, the one
                        // nearest the start node, gets index 1.
                        this.currentIndex = this.getSize();
                        return this.cachedNode;
                    }

                    this.cachedNode = this.sentinel;
                }

                this.cachedNode = null;
                return this.cachedNode;
            }
        }
    }

    @Override
    public PathNode getNextNode() throws XPathException {
        // Hitting the sentinel ends the current parent's scan, and the loop moves to the next path
        // pair, never returning the sentinel itself.
        this.cachedNode = this.advance(this.cachedNode);
        if (!this.sentinel.equals(this.cachedNode)) {
            --this.currentIndex;
            return this.cachedNode;
        } else {
            for(this.cachedNode = this.sentinel; this.ancestorIter.hasNext(); this.cachedNode = this.sentinel) {
                this.sentinel = (PathNode)this.ancestorIter.next();
                this.cachedNode = (PathNode)this.cachedNode.getFirstChild();
                if (!this.sentinel.equals(this.cachedNode)) {
                    --this.currentIndex;
                    return this.cachedNode;
                }
            }

            this.cachedNode = null;
            return this.cachedNode;
        }
    }

    @Override
    public int getSize() throws XPathException {
        // A size of -1 means not yet counted; any other value is returned as cached.
        if (this.size != -1) {
            return this.size;
        } else if (this.contextNode.equals(this.contextRoot)) {
            this.size = 0;
            return this.size;
        } else {
            this.size = 0;
            PathNode node;
            if (this.contextNode.getNodeType() == MinetraLocationIf.POINT) {
                node = this.contextNode.getLocationEnd();
            } else if (this.contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                node = this.contextNode.getLocationStart().getLocationEnd();
            } else if (this.contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                node = ((AttributeNode)this.contextNode).getOwnerElement();
            } else if (this.contextNode.getNodeType() == MinetraNodeIf.NAMESPACE_NODE) {
                node = (PathNode)this.contextNode.getParentNode();
            } else {
                node = this.contextNode;
            }

            if (node.equals(this.contextRoot)) {
                this.size = 0;
                return this.size;
            } else {
                PathNode current = node;
                Vector ancestorList = new Vector();

                for(; current != null; current = current.getAxisParent(this.contextRoot)) {
                    ancestorList.insertElementAt(current, 0);
                }

                Iterator it = ancestorList.iterator();
                if (it.hasNext()) {
                    current = (PathNode)it.next();
                }

                while(it.hasNext()) {
                    PathNode ancestor = (PathNode)it.next();
                    // Counts the nodes from the parent's first child up to, but not including, the
                    // next path node. In the R, A, A2 example this counts only A1, giving 1.
                    for(current = (PathNode)current.getFirstChild(); !ancestor.equals(current); current = this.advance(current)) {
                        ++this.size;
                    }

                    current = ancestor;
                }

                return this.size;
            }
        }
    }

    // next node in document order, not leaving the context root
    private PathNode advance(PathNode aNode) throws XPathException {
        // Prefers the first child; otherwise it climbs through axis parents looking for a next
        // sibling, returning null once the climb reaches contextRoot.
        if (aNode.hasChildNodes()) {
            return (PathNode)aNode.getFirstChild();
        } else {
            while(!aNode.equals(this.contextRoot)) {
                if (aNode.getNextSibling() != null) {
                    return (PathNode)aNode.getNextSibling();
                }

                aNode = aNode.getAxisParent(this.contextRoot);
            }

            return null;
        }
    }

    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new PrecedingAnyNodeIterator();
    }
}
