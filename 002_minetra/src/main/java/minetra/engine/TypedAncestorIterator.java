/*
 * Produces the ancestors of a context node that have one node type, as a filtered counterpart of
 * the ancestor walk. getFirstBooleanNode collects the matches root-first into a list, and
 * getNextNode then hands that list out. getSize repeats the same walk and type test to count the
 * matches and caches the result in size. getFirstNode or getFirstBooleanNode must run before
 * getNextNode, which relies on the iterator they create.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

/**
 * Like AncestorOrSelfAxisIterator, but the context node itself is skipped unless its type is 301 or 302, and
 * only nodes of schemaType are kept.
 */
public class TypedAncestorIterator extends TypedItem {
    private transient Vector filteredNodes;
    private transient Iterator nodeIterator;

    public TypedAncestorIterator(short schemaType)
            throws XPathException {
        super(schemaType);
    }

    @Override
    public PathNode getFirstNode()
            throws XPathException {

        return getFirstBooleanNode();
    }

    @Override
    public PathNode getFirstBooleanNode()
            throws XPathException {
        filteredNodes = new Vector();

        // nodes of type 301 and 302 start from their location end
        PathNode cNode = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart()
                    .getLocationEnd();
        } else {
            cNode = contextNode.getAxisParent(contextRoot);
        }

        while (cNode != null) {
            short cType = cNode.getNodeType();
            // text (3) also matches CDATA sections (4)
            if (schemaType == 3) {
                if (cType == 3 || cType == 4) {
                    // Matches are inserted at index 0. Example: with ancestors of types 1, 1 and 9
                    // above the context node and schemaType 1, the list holds the outer type-1
                    // node first and the parent last.
                    filteredNodes.insertElementAt(cNode, 0);
                }
            } else if (cType == schemaType) {
                filteredNodes.insertElementAt(cNode, 0);
            }
            cNode = cNode.getAxisParent(contextRoot);
        }

        currentIndex = 0;
        nodeIterator = filteredNodes.iterator();
        if (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
        } else {
            // Resetting cachedNode keeps a value from an earlier run from being returned when
            // nothing matches.
            cachedNode = null;
        }
        if (cachedNode != null) {
            // currentIndex starts at the match count and drops with each getNextNode call, so the
            // nearest matching ancestor, returned last, gets position 1.
            currentIndex = filteredNodes.size();
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode()
            throws XPathException {
        if (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
            currentIndex--;
            return cachedNode;
        } else {
            cachedNode = null;
            return cachedNode;
        }
    }

    @Override
    public int getSize()
            throws XPathException {
        if (size != -1)
            return size;
        size = 0;

        PathNode cNode = null;
        if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
            cNode = contextNode.getLocationEnd();
        } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
            cNode = contextNode.getLocationStart()
                    .getLocationEnd();
        } else {
            cNode = contextNode.getAxisParent(contextRoot);
        }

        while (cNode != null) {
            short cType = cNode.getNodeType();
            // This filter must stay the same as the one in getFirstBooleanNode, or the size would
            // disagree with the nodes returned.
            if (schemaType == 3) {
                if (cType == 3 || cType == 4) {
                    size++;
                }
            } else if (cType == schemaType) {
                size++;
            }
            cNode = cNode.getAxisParent(contextRoot);
        }
        return size;
    }

    @Override
    public XPathNodeIterator copyNodeSet()
            throws XPathException {
        return new TypedAncestorIterator(schemaType);
    }
}
