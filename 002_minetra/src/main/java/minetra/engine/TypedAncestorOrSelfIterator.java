/*
 * Iterator that yields the context node and its ancestors whose node type matches schemaType,
 * outermost first. getFirstBooleanNode walks up through getAxisParent(contextRoot), inserting each
 * match at the front of nodeList, then opens nodeIterator for getNextNode, so it must run before
 * getNextNode. Type 302 yields nothing, 301 yields only a point context or a range's start, and 3
 * matches node types 3 and 4. Point and range contexts begin the walk from their end location.
 * getSize repeats the same selection but only counts matches, caching the count in size.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraLocationIf;
import java.util.Iterator;
import java.util.Vector;

public class TypedAncestorOrSelfIterator extends TypedItem {

    //  ----------------------------------------------------------------------
    //  Private data members
    //  ----------------------------------------------------------------------
    private transient Vector nodeList;
    /**
     * Created by getFirstBooleanNode; until then getNextNode would dereference null.
     */
    private transient Iterator nodeIterator;

    //  ----------------------------------------------------------------------
    //  Constructor
    //  ----------------------------------------------------------------------
    public TypedAncestorOrSelfIterator(short nodeType) throws XPathException {
        super(nodeType);
    }


    @Override
    public PathNode getFirstNode() throws XPathException {
        return getFirstBooleanNode();
    }

    // Return first result, and setup next results, rewinds node iterator if needed
    @Override
    public PathNode getFirstBooleanNode() throws XPathException {
        // The list is rebuilt on every call, which also rewinds the iteration.
        nodeList = new Vector();
        PathNode cNode = null;

        if (schemaType == 302) {
            ; // nothing to collect
        } else if (schemaType == 301) {
            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                nodeList.add(contextNode);
            } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                nodeList.add(contextNode.getLocationStart());
            }
        } else {
            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                cNode = contextNode.getLocationEnd();
            } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                cNode = contextNode.getLocationStart().getLocationEnd();
            } else {
                cNode = contextNode;
            }
            // Inserting at index 0 reverses the walk order: visiting c, then its parent p, then
            // p's parent g, with all matching, gives [g, p, c].
            while (cNode != null) { // walk up the ancestor chain
                short cType = cNode.getNodeType();
                if (schemaType == 3) {
                    if (cType == 3 || cType == 4) {
                        nodeList.insertElementAt(cNode, 0);
                    }
                } else {
                    if (cType == schemaType) {
                        nodeList.insertElementAt(cNode, 0);
                    }
                }
                cNode = cNode.getAxisParent(contextRoot);
            }
        }

        currentIndex = 0;
        nodeIterator = nodeList.iterator();
        cachedNode = null;

        if (nodeIterator.hasNext()) {
            cachedNode = (PathNode) nodeIterator.next();
        }

        // currentIndex starts at the match count and drops by one per getNextNode: with 3 matches
        // it reads 3, then 2, then 1.
        if (cachedNode != null) {
            currentIndex = nodeList.size();
        }
        return cachedNode;
    }

    @Override
    public PathNode getNextNode() throws XPathException {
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
    public int getSize() throws XPathException {
        // -1 means not yet counted.
        if (size != -1) {
            return size; // use cached value
        }

        // Uses the same selection rules as getFirstBooleanNode, so both must change together.
        size = 0;

        PathNode cNode = null;

        if (schemaType == 302) {
            ; // do nothing
        } else if (schemaType == 301) {
            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                size = 1;
            } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                size = 1;
            }
        } else {
            if (contextNode.getNodeType() == MinetraLocationIf.POINT) {
                cNode = contextNode.getLocationEnd();
            } else if (contextNode.getNodeType() == MinetraLocationIf.RANGE) {
                cNode = contextNode.getLocationStart().getLocationEnd();
            } else {
                cNode = contextNode;
            }
            while (cNode != null) { // walk up the ancestor chain
                short cType = cNode.getNodeType();
                if (schemaType == 3) {
                    if (cType == 3 || cType == 4) {
                        size++;
                    }
                } else {
                    if (cType == schemaType) {
                        size++;
                    }
                }
                cNode = cNode.getAxisParent(contextRoot);
            }
        }
        return size;
    }

    /**
     * The copy carries only the schema type; context nodes, list and cached size are not copied.
     */
    @Override
    public XPathNodeIterator copyNodeSet() throws XPathException {
        return new TypedAncestorOrSelfIterator(schemaType);
    }
}
