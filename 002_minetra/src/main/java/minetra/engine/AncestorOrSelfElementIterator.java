package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * Yields the element nodes among the context node and its axis parents, outermost first.
 * Non-element nodes on the chain are skipped but still walked through.
 */
public class AncestorOrSelfElementIterator extends XPathNodeIterator {
    
    /**
     * Serialization skips these transient fields; getFirstBooleanNode rebuilds both before any
     * node is read.
     */
    private transient Vector elements;

    private transient Iterator elementIterator;
    
    public AncestorOrSelfElementIterator() throws XPathException {
    }

    @Override
    public PathNode getFirstNode()
        throws XPathException {
    
        return getFirstBooleanNode();
    
    }

    /**
     * Collects the element ancestors-or-self of the context node, nearest last, so the iteration
     * runs from the top down. Node types 301 and 302 begin from their location end.
     */
    @Override
    public PathNode getFirstBooleanNode()
        throws XPathException {

        elements = new Vector();

        PathNode cNode = null;

        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart().getLocationEnd();
        } else {
            cNode = contextNode;
        }

        // Perhaps better to do this in getNext?
        while (cNode != null) {

            // The context node itself is kept only if it is an element; for a text context the
            // last node yielded is its nearest element ancestor.
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                elements.insertElementAt(cNode, 0);
            }
            // Don't choose this, if it returns

            // the parent of the node, then the top node

            // should either be the root or the root node of the document

            // where the contexNode is from.
            // Is this correct?

            cNode = cNode.getAxisParent(contextRoot);

        }

        // currentIndex starts at the element count and is decremented on each later step; it stays
        // 0 when there are none.
        currentIndex = 0;

        elementIterator = elements.iterator();
        if (elementIterator.hasNext())
            cachedNode = (PathNode) elementIterator.next();

        if (cachedNode != null)
            currentIndex = elements.size();

        return cachedNode;

    }

    @Override
    public PathNode getNextNode()
        throws XPathException {

        // Requires getFirstBooleanNode to have run, since that call sets elementIterator.
        if (elementIterator.hasNext()) {
            cachedNode = (PathNode) elementIterator.next();
            // With two elements, the first node gets index 2 and the next one 1.
            currentIndex--;
            return cachedNode;
        } else {
            cachedNode = null;
            return cachedNode;

        }

    }

    /**
     * Counts the same chain as getFirstBooleanNode and caches it in size; -1 means not computed
     * yet.
     */
    @Override
    public int getSize()
        throws XPathException {

        // The cached count is returned even if contextNode has changed, until size is set back to
        // -1.
        if (size != -1)
            return size;

        size = 0;

            PathNode cNode = null;

            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                cNode = contextNode.getLocationEnd();
            } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                cNode = contextNode.getLocationStart().getLocationEnd();
            } else {
                cNode = contextNode;
            }

        // Perhaps better to do this in getNext?
        while (cNode != null) {
            // Same element filter as getFirstBooleanNode, so the count matches the number of nodes
            // yielded.
            if (cNode.getNodeType() == Node.ELEMENT_NODE) {
                    size++;
                }
            // Don't choose this, if it returns

            // the parent of the node, then the top node

            // should either be the root or the root node of the document

            // where the contexNode is from.
            // Is this correct?

            cNode = cNode.getAxisParent(contextRoot);

        }

        return size;

    }

    /**
     * The copy is fresh and carries no context or collected elements.
     */
    @Override
    public XPathNodeIterator copyNodeSet()
        throws XPathException {

        return new AncestorOrSelfElementIterator();

    }

}
