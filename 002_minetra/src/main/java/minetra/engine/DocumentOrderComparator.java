package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compares <code>Node</code>s, <code>DomRange</code>s and <code>BoundaryPoint</code>s with each other to determine
 * which of two locations is earlier in document order.
 */
public final class DocumentOrderComparator implements Comparator<PathNode> {
    /**
     * Created lazily on first call to getInstance(); the check and the assignment are not
     * synchronized, so two threads may each build one, which is harmless because the comparator
     * holds no state.
     */
    private static DocumentOrderComparator instance;

    public static DocumentOrderComparator getInstance() {
        if (instance == null)
            instance = new DocumentOrderComparator();
        return instance;
    }

    private DocumentOrderComparator() {
    }

    /**
     * Compares two nodes and returns -1 if the first points to a preceding node, +1 if it points to a following node
     * and 0 if they are at the same position. The comparison is always done in document order, i.e. via depth-first
     * 
     * @see java.util.Comparator#compare(Object, Object)
     */
    public int compare(PathNode o1, PathNode o2) {
        return compareNodes(o1, o2);
    }

    /**
     * Null sorts after everything: a null first argument gives +1 and a null second argument gives
     * -1, so nulls collect at the end of a sorted list. Two nulls give +1, not 0.
     */
    public static int compareNodes(final PathNode location1, final PathNode location2) {

        if (location1 == null)
            return +1;
        if (location2 == null)
            return -1;
        if (location1.equals(location2))
            return 0;

        // locations in different documents: compare the documents, or the locations that have no document
        final DocumentNode document1 = (DocumentNode) location1.getOwnerDocument();
        final DocumentNode document2 = (DocumentNode) location2.getOwnerDocument();
        // Taken only when the owner documents differ and neither pair holds two points or two
        // ranges. A location with no owner document is then compared in the tree as itself instead
        // of as a document.
        if (document1 != document2 && location1 instanceof BoundaryPoint ^ location2 instanceof BoundaryPoint
                && location1 instanceof DomRange ^ location2 instanceof DomRange) {
            final PersistentNode node1 = (PersistentNode) (document1 != null ? document1 : location1);
            final PersistentNode node2 = (PersistentNode) (document2 != null ? document2 : location2);
            return compareInTree(node1, node2);
        }

        // now we can go into more detail about the types
        final short type1 = location1.getNodeType();
        final short type2 = location2.getNodeType();

        // 202: namespace, 301: boundary point, 302: range
        switch (type1) {
        case Node.ELEMENT_NODE:
            switch (type2) {
            case Node.ELEMENT_NODE:
                return compareInTree((PersistentNode) location1, (PersistentNode) location2);
            case Node.ATTRIBUTE_NODE:
                return compareNodeWithAttr((PersistentNode) location1, (AttributeNode) location2);
            case 202:
                return compareNodeWithNamespace((PersistentNode) location1, (NamespaceNode) location2);
            case 301:
                return compareNodeWithPoint((PersistentNode) location1, (BoundaryPoint) location2);
            case 302:
                return compareNodeWithRange((PersistentNode) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return compareInTree((PersistentNode) location1, (PersistentNode) location2);
            }
        case Node.ATTRIBUTE_NODE:
            switch (type2) {
            case Node.ELEMENT_NODE:
                return -1 * compareNodeWithAttr((PersistentNode) location2, (AttributeNode) location1);
            case Node.ATTRIBUTE_NODE:
                return compareAttrs((AttributeNode) location1, (AttributeNode) location2);
            case 202:
                return compareAttrWithNamespace((AttributeNode) location1, (NamespaceNode) location2);
            case 301:
                return compareAttrWithPoint((AttributeNode) location1, (BoundaryPoint) location2);
            case 302:
                return compareAttrWithRange((AttributeNode) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return -1 * compareNodeWithAttr((PersistentNode) location2, (AttributeNode) location1);
            }
        case 202:
            switch (type2) {
            case Node.ELEMENT_NODE:
                return -1 * compareNodeWithNamespace((PersistentNode) location2, (NamespaceNode) location1);
            case Node.ATTRIBUTE_NODE:
                return -1 * compareAttrWithNamespace((AttributeNode) location2, (NamespaceNode) location1);
            case 202:
                return compareNamespaces((NamespaceNode) location1, (NamespaceNode) location2);
            case 301:
                return compareNamespaceWithPoint((NamespaceNode) location1, (BoundaryPoint) location2);
            case 302:
                return compareNamespaceWithRange((NamespaceNode) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return -1 * compareNodeWithNamespace((PersistentNode) location2, (NamespaceNode) location1);
            }
        case 301:
            switch (type2) {
            case Node.ELEMENT_NODE:
                return -1 * compareNodeWithPoint((PersistentNode) location2, (BoundaryPoint) location1);
            case Node.ATTRIBUTE_NODE:
                return -1 * compareAttrWithPoint((AttributeNode) location2, (BoundaryPoint) location1);
            case 202:
                return -1 * compareNamespaceWithPoint((NamespaceNode) location2, (BoundaryPoint) location1);
            case 301:
                return comparePoints((BoundaryPoint) location1, (BoundaryPoint) location2);
            case 302:
                return comparePointWithRange((BoundaryPoint) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return -1 * compareNodeWithPoint((PersistentNode) location2, (BoundaryPoint) location1);
            }
        case 302:
            switch (type2) {
            case Node.ELEMENT_NODE:
                return -1 * compareNodeWithRange((PersistentNode) location2, (DomRange) location1);
            case Node.ATTRIBUTE_NODE:
                return -1 * compareAttrWithRange((AttributeNode) location2, (DomRange) location1);
            case 202:
                return -1 * compareNamespaceWithRange((NamespaceNode) location2, (DomRange) location1);
            case 301:
                return -1 * comparePointWithRange((BoundaryPoint) location2, (DomRange) location1);
            case 302:
                return compareRanges((DomRange) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return -1 * compareNodeWithRange((PersistentNode) location2, (DomRange) location1);
            }
        // Text, comments and other plain tree nodes are compared exactly as elements are, by their
        // position in the tree.
        default:
            // all other node types are handled like elements
            switch (type2) {
            case Node.ELEMENT_NODE:
                return compareInTree((PersistentNode) location1, (PersistentNode) location2);
            case Node.ATTRIBUTE_NODE:
                return compareNodeWithAttr((PersistentNode) location1, (AttributeNode) location2);
            case 202:
                return compareNodeWithNamespace((PersistentNode) location1, (NamespaceNode) location2);
            case 301:
                return compareNodeWithPoint((PersistentNode) location1, (BoundaryPoint) location2);
            case 302:
                return compareNodeWithRange((PersistentNode) location1, (DomRange) location2);
            default:
                // other node types: treat as normal node in tree
                return compareInTree((PersistentNode) location1, (PersistentNode) location2);
            }
        }
    }

    /**
     * Assumes the two nodes share a parent and are not equal: returns -1 if node2 is found on the
     * following-sibling chain of node1, otherwise +1. It never returns 0.
     */
    private static int compareSiblings(final Node node1, final Node node2) {
        Node pointer;
        for (pointer = node1; pointer != null; pointer = pointer.getNextSibling()) {
            if (pointer.equals(node2))
                return -1;
        }
        return 1;
    }

    /** Walks up from <code>up</code>, which is at depth <code>dist</code>, to depth <code>level</code>. */
    private static PersistentNode ascendToLevel(PersistentNode up, int level, int dist) {
        for (; dist > level; dist--)
            up = up.getParent();
        return up;
    }

    /**
     * Compares two nodes by their position in the tree: returns -1 if <code>node1</code> precedes <code>node2</code>
     * in document order, otherwise +1.
     */
    private static int compareInTree(PersistentNode node1, PersistentNode node2) {
        PersistentNode parent1 = node1.getParentElement();
        PersistentNode parent2 = node2.getParentElement();

        // Nodes under the same typed parent skip the ancestor walk and go straight to comparing
        // siblings.
        if (!(parent1 == null ? parent2 == null : parent1.equals(parent2))) {
            // if not same parent, go up to find first common parent
            int height1 = depthOf(node1);
            int height2 = depthOf(node2);
            // Both nodes are first lifted to the same depth. If the higher node turns out to be an
            // ancestor of the lower one, the ancestor comes first. For example, node1 at depth 2
            // and node2 at depth 5: node2 climbs 3 levels, and if it lands on node1, the result is
            // -1.
            if (height2 > height1) {
                // node1 is above
                node2 = ascendToLevel(node2, height1, height2);
                if (node1.equals(node2))
                    return -1; // node2 is descendant of node 1
            } else if (height2 < height1) {
                // node1 is deeper than node2
                node1 = ascendToLevel(node1, height2, height1);
                if (node2.equals(node1))
                    return 1; // node1 is descendant of node2
            }

            // here they should be at same level
            parent1 = node1.getParent();
            parent2 = node2.getParent();
            // Both nodes climb one level per step until their parents match. node1 and node2 then
            // end up as the two children of their common ancestor that lead to the original nodes.
            while (parent1 != null && !parent1.equals(parent2)) {
                node1 = parent1;
                node2 = parent2;
                parent1 = node1.getParent();
                parent2 = node2.getParent();
            }

            // when here, we found the common parent or reached the top
            // now it should be easy to compare those ancestors
        }

        // Children of a node of type 201 are ordered by that StoredLibrary instead of by walking the
        // sibling chain.
        if (parent1 != null && parent1.getNodeType() == MinetraNodeIf.LIBRARY_NODE)
            return ((StoredLibrary) parent1).compareChildren(node1, node2);
        else
            return compareSiblings(node1, node2);
    }

    /**
     * The number of parents above the node, so a node with no parent has depth 0.
     */
    private static int depthOf(PersistentNode aNode) {
        int level = 0;
        aNode = aNode.getParent();
        while (aNode != null) {
            level++;
            aNode = aNode.getParent();
        }
        return level;
    }

    private static int compareNodeWithAttr(final PersistentNode node, final AttributeNode attr) {
        final Element owner = attr.getOwnerElement();
        // An attribute comes after its own owner element but before that element's children.
        if (owner.equals(node))
            return -1;
        if (owner.equals(node.getParent()))
            return 1;
        return compareInTree(node, (PersistentNode) owner);
    }

    private static int compareNodeWithNamespace(final PersistentNode node, final NamespaceNode namespace) {
        final PersistentNode owner = namespace.getParentElement();
        if (owner.equals(node))
            return -1;
        if (owner.equals(node.getParent()))
            return 1;
        return compareInTree(node, owner);
    }

    private static int compareNodeWithPoint(final PersistentNode node, final BoundaryPoint point) {
        final PersistentNode preceding = point.getLeftNode();
        // A node at or before the point's preceding node comes before the point. A node after it
        // comes after the point. Equality is never reported.
        if (compareNodes(node, preceding) <= 0)
            return -1;
        return +1;
    }

    private static int compareNodeWithRange(final PersistentNode node, final DomRange range) {
        // A range is placed at its start point.
        return compareNodeWithPoint(node, range.getLocationStart());
    }

    /** This compares two attributes for position. */
    private static int compareAttrs(final AttributeNode attr1, final AttributeNode attr2) {

        final Element owner1 = attr1.getOwnerElement();
        final Element owner2 = attr2.getOwnerElement();
        // Attributes on the same element follow the order of the element's attribute map;
        // whichever one is met first comes first. Attributes on different elements follow the
        // order of their owners.
        if (owner1.equals(owner2)) {
            // now walk through all in order to see who is first
            final NamedNodeMap atts = owner1.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                final Attr attribute = (Attr) atts.item(i);
                if (attr1.equals(attribute))
                    return -1;
                if (attr2.equals(attribute))
                    return +1;
            }
        }

        return compareInTree((PersistentNode) owner1, (PersistentNode) owner2);
    }

    private static int compareAttrWithNamespace(final AttributeNode attr, final NamespaceNode namespace) {
        final Element owner1 = attr.getOwnerElement();
        final PersistentNode owner2 = namespace.getParentElement();
        if (owner1.equals(owner2))
            return +1; // attr is always after an element - namespace
        // different owner elements: compare the owners
        return compareInTree((PersistentNode) owner1, owner2);
    }

    private static int compareAttrWithPoint(final AttributeNode attr, final BoundaryPoint point) {
        return compareNodeWithPoint((PersistentNode) attr, point);
    }

    private static int compareAttrWithRange(final AttributeNode attr, final DomRange range) {
        return compareAttrWithPoint(attr, range.getLocationStart());
    }

    private static int compareNamespaces(final NamespaceNode namespace1, final NamespaceNode namespace2) {
        // same owner: the namespace the owner lists first comes first

        final PersistentNode owner1 = namespace1.getParentElement();
        final PersistentNode owner2 = namespace2.getParentElement();
        if (owner1.equals(owner2)) {
            // Namespaces on the same element are matched by node name, following the order in
            // which the element's namespace iterator returns them.
            for (Iterator<NamespaceNode> iterator = ((ElementNode) owner1).getNamespaceNodes(); iterator
                    .hasNext();) {
                final NamespaceNode ns = iterator.next();
                if (namespace1.getNodeName().equals(ns.getNodeName()))
                    return -1;
                else if (namespace2.getNodeName().equals(ns.getNodeName()))
                    return +1;
            }
        }

        // different owner elements: compare the owners
        return compareInTree(owner1, owner2);
    }

    private static int compareNamespaceWithPoint(final NamespaceNode namespace, final BoundaryPoint point) {
        return compareNodeWithPoint((PersistentNode) namespace, point);
    }

    private static int compareNamespaceWithRange(final NamespaceNode namespace, final DomRange range) {
        return compareNamespaceWithPoint(namespace, range.getLocationStart());
    }

    static int comparePoints(final BoundaryPoint point1, final BoundaryPoint point2) {
        final PersistentNode preceding1 = point1.getLeftNode();
        final PersistentNode preceding2 = point2.getLeftNode();
        // Two points after the same node are ordered by index only when the first point has point
        // type 0. For any other type they compare as equal.
        if (preceding1.equals(preceding2)) {
            if (point1.getKind() == 0) {
                final int index1 = point1.getIndex();
                final int index2 = point2.getIndex();
                return index1 == index2 ? 0 : index1 > index2 ? +1 : -1;
            } else
                return 0;
        }
        return compareNodes(preceding1, preceding2);
    }

    private static int comparePointWithRange(final BoundaryPoint point, final DomRange range) {
        return comparePoints(point, range.getLocationStart());
    }

    static int compareRanges(final DomRange range1, final DomRange range2) {
        // Ranges are ordered by their start points first; equal starts are then ordered by their
        // end bounds.
        final int compareStartPoints = comparePoints(range1.getLocationStart(), range2.getLocationStart());
        if (compareStartPoints == 0)
            return comparePoints(range1.getEndBound(), range2.getEndBound());
        else
            return compareStartPoints;
    }

}
