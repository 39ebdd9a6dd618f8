package minetra.engine;

import org.w3c.dom.Node;

/**
 * Walks the descendant elements of a root node that match a name test.
 */
public final class NamedElementWalker extends AbstractElementWalker {

    /*
     * The fields in this class keep track of where this walker is.
     * 
     * "currentElement" is simple: that is the current element. It may be a
     * descendant of the anchor node.
     * 
     * When we reach a stored node that is not locked with its parent, we
     * avert descending into this stored node. Instead, we remember the stored
     * node, and create a new walker for this stored node.
     * 
     * We remember the stored node in "anchorNode". When we create a new walker
     * to walk the descendants of the anchor node (the found stored node), we
     * save it in the field "nestedWalker". As long as "nestedWalker" is not
     * null, that is where "next" and "previous" will obtain their information.
     * When it returns null, we continue after "anchorNode", and undo the
     * assignment to "nestedWalker".
     */
    private PersistentNode  anchorNode;	

    private boolean        inNestedWalk;

    private ElementNode    currentElement;

    public AbstractElementWalker nestedWalker;

    public NamedElementWalker(PersistentNode root, String name, String namespaceURI) {
        super(root, name, namespaceURI);
        init();
    }

    @Override
    public void init() {
        anchorNode = null;
        nestedWalker = null;
        currentElement = null;
    }

    @Override
    public ElementNode currentElement() {
        return currentElement;
    }

    @Override
    public PersistentNode advance() {
        if (currentElement == null) {
            // Make sure that the name of the node has been located
            // in the name table.
            if (!isNameKnown()) {
                initCodes();
            }
            // The first call starts from the root itself, which is both the start point and the
            // bound of the walk, so the root node is never returned.
            return findNext(rootNode, rootNode);
        }
        // While a nested walker is active, results come from it; when it runs dry the walk resumes
        // after the stored node that anchored it.
        if (nestedWalker != null) {
            PersistentNode element = nestedWalker.nextNode();
            if (element != null) {
                currentElement = (ElementNode)element;
                return element;
            }
            inNestedWalk = false;
            if (anchorNode == null) {
                return null;
            }
            // findNext may install a fresh nested walker for a following stored node; inNestedWalk
            // tells whether it did, so that walker is kept.
            PersistentNode nextElement = findNext(anchorNode, rootNode);
            if (!inNestedWalk && nextElement != null) { // The next element
                // was not found by a
                // new nested walker.
                nestedWalker = null;
            }
            return nextElement;
        } else {
            return findNext(currentElement, rootNode);
        }
    }

    @Override
    public PersistentNode previousNode() {
        if (currentElement == null) {
            return null;
        }
        if (nestedWalker != null) {
            PersistentNode element = nestedWalker.previousNode();
            if (element != null) {
                currentElement = (ElementNode)element;
                return element;
            }
            // Stepping back out of a nested walk searches before the anchor; with no anchor left,
            // the search falls back to the current element.
            PersistentNode previousElement = findPrevious(anchorNode, rootNode);
            if (previousElement != null) {
                nestedWalker = null;
            } else if (anchorNode == null) {
                previousElement = findPrevious(currentElement, rootNode);
            }
            return previousElement;
        } else {
            return findPrevious(currentElement, rootNode);
        }

    }

    /**
     * Get the next 'element' node in the presence of deployable nodes, in a
     * depth-first pre-order sequence.
     */
    private ElementNode findNext(PersistentNode startPoint, PersistentNode parent) {
        // startPoint might be anchorNode...
        PersistentNode node = null;

        // When resuming after a stored node, step over its subtree instead of descending, and
        // clear the anchor so later calls walk normally.
        if (anchorNode != null && startPoint instanceof ContainerNode && startPoint == anchorNode) {
            node = nextSkippingChildren(startPoint, parent);
            anchorNode = null;
        } else {
            node = startPoint.getNextNodeIn(parent);
        }

        while (node != null) {
            // Stored nodes not locked with their parent are walked by their own walker rather than
            // by descending; an empty nested walk continues right after the node.
            if (node instanceof ContainerNode && !((ContainerNode)node).locksWithParent()) {
                // This stored node is not locked with its parent, so we get
                // a walker for it instead of descending.
                // If that new walker has nodes, then it should become the
                // nestedWalker now. We store the current node for later
                // reference, so that the walk can continue after it.
                //
                // "parent" is the node from which we start navigating.
                // It is also the root of this deep walk.
                // In contrast to this, "startPoint" is the node from which
                // we continue the current walk.
                inNestedWalk = true;
                anchorNode = node;
                nestedWalker = new NamedElementWalker(anchorNode, name, namespaceURI);
                Node nestedNode = null;
                if ((nestedNode = nestedWalker.nextNode()) != null) {
                    currentElement = (ElementNode)nestedNode;
                    return currentElement;
                } else {
                    nestedWalker = null;
                    return findNext(anchorNode, parent);
                }
            } else if (node instanceof ElementNode) {
                // Only elements that pass the name test are returned; other nodes are skipped but
                // still walked through.
                if (matchesElement((ElementNode)node)) {
                    currentElement = (ElementNode)node;
                    return currentElement;
                }
            }
            node = node.getNextNodeIn(parent);
        }
        return null;
    }

    /*
     * Get the previous matching 'element' node, walking backwards from
     * startPoint.
     */
    private ElementNode findPrevious(PersistentNode startPoint, PersistentNode parent) {
        // Called with a null anchor from previousNode, so a null start means there is nothing
        // before it.
        if (startPoint == null) {
            return null;
        }

        PersistentNode node = previousIn(startPoint, parent);
        while (node != null) {
            // Going backwards, nested stored nodes get no walker of their own, and the plain name
            // and namespace test is used.
            if (node instanceof ElementNode
                    && matchesNameAndNamespace((ElementNode)node)) {
                currentElement = (ElementNode)node;
                return currentElement;  
            }
            node = previousIn(node, parent);
        }

        return null;
    }

    // the node after the subtree of node, within parent
    private static PersistentNode nextSkippingChildren(PersistentNode node, PersistentNode parent) {
        for (PersistentNode up = node; up != null && !up.equals(parent); up = up.getParent()) {
            if (up.getNextSibling() != null) {
                return up.getNextSibling();
            }
        }
        return null;
    }

    // the node before node in document order, within parent
    private static PersistentNode previousIn(PersistentNode node, PersistentNode parent) {
        PersistentNode previous = (PersistentNode) node.getPreviousNodeInDocOrder(null);
        return previous == null || previous.equals(parent) ? null : previous;
    }
}
