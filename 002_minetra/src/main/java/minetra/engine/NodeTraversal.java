package minetra.engine;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/** 
 * NodeTraversal: implement DOM traversal
 */
abstract public class NodeTraversal {

    private NodeFilter filter;
    private long whatToShow;
    private boolean expandEntityReferences;

    /** 
     * <code>NodeTraversal</code> instance constructor. 
     * @param rt Starting Node for the Traversal
     * @param whatToShow This flag specifies which node types may appear in the logical view of the tree presented by the Traversal
     * @param filter NodeFilter to screen incoming Nodes
     * @param expandEntityReferences The value of this flag determines whether EntityReference nodes 
     * are returned or not. If false they are rejected and their contents if any, are not presented
     */
    public NodeTraversal(PersistentNode rt, long whatToShow, NodeFilter filter, boolean expandEntityReferences) {
        this.root = rt;
        this.whatToShow = whatToShow;
        this.expandEntityReferences = expandEntityReferences;
        this.filter = filter;
    }

    // Impl. of DOM Traversal interfaces ////////////////////////
    /**
     * Getter for whatToShow attribute 
     * @return whatToShow
     */
    public int getWhatToShow() {
        return (int) this.whatToShow;
    }

    /**
     * Getter for filter attribute
     * @return filter
     */
    public NodeFilter getFilter() {
        return this.filter;
    }

    /**
     * Getter for expandEntityReferences attribute
     * @return expandEntityReferences
     */
    public boolean getExpandEntityReferences() {
        return this.expandEntityReferences;
    }

    /**
     * Getter for root attribute
     * @return the root
     */
    public PersistentNode getRoot() {
        return this.root;
    }

    /**
     * Helper function: iteration abstraction
     * @param node Current node 
     * @return Next non-child Node (i.e. sibling of the node or of an ancestor below the root)
     */
    public PersistentNode getNextAncestorSibling(PersistentNode node) {
        // Does this node have a next sibling?
        if (node.getNextSibling() != null) {
            return node.getNextSibling();
        }

        // Walk up the ancestors of this node
        for (;;) {
            node = node.getParent();
            // Stop at root node
            if (node == null || node.equals(root))
                return null;

            // Return next sibling of ancestor
            if (node.getNextSibling() != null) {
                return node.getNextSibling();
            }
        }
    }

    /**
     * Helper function: iteration abstraction
     * @param node Current node
     * @return Following candidate in document order: the first child, else the next sibling of the node or of an ancestor
     */
    public PersistentNode getFollowingCandidate(PersistentNode node) {
        // Descend into the first child unless the node itself is rejected
        if (node.getFirstChild() != null && !isRejectedNode(node))
            return node.getFirstChild();
        // If this is the root node, we're done
        if (node.equals(root))
            return null;
        // Otherwise continue with the next sibling of the node or of an ancestor
        return getNextAncestorSibling(node);
    }

    /**
     * Helper function: iteration abstraction
     * @param node Current node
     * @return Following accepted node in document order
     */
    public PersistentNode getFollowingNode(PersistentNode node) {
        PersistentNode ready = node;
        for (;;) {
            // Candidates that fail isAccepted are passed over, but their children are still
            // candidates unless isRejectedNode holds.
            ready = getFollowingCandidate(ready);
            // End of traversal reached or accepted node found
            if (ready == null || isAccepted(ready))
                return ready;
        }
    }

    /**
     * Helper function: iteration abstraction
     * @param node Current node
     * @return Preceding candidate in document order: the deepest last descendant of the previous sibling, else the parent
     */
    public PersistentNode getPrecedingCandidate(PersistentNode node) {
        // The root has no predecessor in the traversal. A direct child of the root, however,
        // returns the root as its parent.
        if (root.equals(node))
            return null;
        PersistentNode sibling = node.getPreviousSibling();
        if (sibling != null) { // descend through the last children of the previous sibling
            // Stops at a rejected node, which is returned itself because its descendants are
            // hidden.
            while (sibling.getLastChild() != null && !isRejectedNode(sibling)) {
                sibling = sibling.getLastChild();
            }
            return sibling;
        }
        return node.getParent();
    }

    /**
     * Helper function : iteration abstraction
     * @param node Current custom node
     * @return Preceding accepted node in document order
     */
    public PersistentNode getPrecedingNode(PersistentNode node) {
        PersistentNode ready = node;
        for (;;) {
            ready = getPrecedingCandidate(ready);
            // End of traversal reached or accepted node found
            if (ready == null || isAccepted(ready))
                return ready;
        }

    }

    /**
     * Helper function
     * @param node Node to check
     * @return true if the node type is included in whatToShow
     */
    public boolean isShownType(PersistentNode node) {
        return isNodeTypeShown(node, this.whatToShow);
    }

    /**
     * Checks whether the node type is included in a whatToShow mask
     * @param node Node to check
     * @param allows long whatToShow mask
     * @return true if the node type is shown
     */
    public static boolean isNodeTypeShown(Node node, long allows) {
        short nodeType = node.getNodeType();
        // DOM node type n maps to bit n-1 of the mask. For example, element (1) tests 0x1 and text
        // (3) tests 0x4.
        return (allows & (1 << (nodeType - 1))) != 0;
    }

    /**
     * Helper function: check if node is entity reference that must be skipped
     * @param node Node to check
     * @return true if entityReference needs skipping
     */
    public boolean isEntityReferenceSkipped(PersistentNode node) {
        return node.getNodeType() == Node.ENTITY_REFERENCE_NODE && !getExpandEntityReferences();
    }

    /**
     * Helper function: check if node is filtered out
     * @param node Node to check
     * @return true is filtered (skipped or rejected)
     */
    public boolean isFilteredOut(PersistentNode node) {
        // With no filter, every node passes.
        if (filter == null)
            return false;
        short filtered = filter.acceptNode(node);
        // Both REJECT and SKIP hide the node itself. Only REJECT also hides its subtree, as
        // isRejectedNode shows.
        return filtered == NodeFilter.FILTER_REJECT || filtered == NodeFilter.FILTER_SKIP;
    }

    /**
     * Helper function: check if node is rejected by filter
     * @param node Node to check
     * @return true if node is rejected by filter
     */
    public boolean isRejectedByFilter(PersistentNode node) {
        if (filter == null)
            return false;
        // acceptNode may be called several times for the same node during one step, for example
        // here and again from isAccepted.
        if (filter.acceptNode(node) == NodeFilter.FILTER_REJECT)
            return true;

        return false;
    }

    /**
     * Helper function: returns true when skipped by the filter
     * @param node Node to check
     * @return true is skipped by node filter
     */
    public boolean isSkippedByFilter(PersistentNode node) {
        if (filter == null)
            return false;
        return filter.acceptNode(node) == NodeFilter.FILTER_SKIP;
    }

    /**
     * Helper function
     * @param node Node to check
     * @return true if the node is rejected by the filter or is a skipped entity reference
     */
    public boolean isRejectedNode(PersistentNode node) {
        // Decides whether descent into a node's children is blocked.
        return isRejectedByFilter(node) || isEntityReferenceSkipped(node);
    }

    /**
     * Checks if node can be delivered
     * @param node Node to check
     * @return TRUE if node can be delivered
     */
    public boolean isAccepted(PersistentNode node) {
        // The type check runs first, so the filter is consulted only for node types that are
        // shown.
        return isShownType(node) && !isFilteredOut(node);
    }

    /**
     * The node where the traversal starts. Movement never goes above it or past it.
     */
    public PersistentNode root;
}
