package minetra.engine;

import org.w3c.dom.Node;

/** utility class for determining document ordering */
public final class NodeOrder
{
    /**
     * Private constructor: the class holds only static ordering helpers and is never instantiated.
     */
    private NodeOrder() { }

    /**
     * Compare two library children by their ids.
     */
    private static int compareById(LibraryChildNode n1, LibraryChildNode n2)
    {
        final long id1 = n1.getIdInternal();
        final long id2 = n2.getIdInternal();
        
        // Explicit comparison rather than subtracting the ids, since a long difference can
        // overflow or lose sign when narrowed to int.
        if(id1 != id2) {
            return id1 < id2 ? -1 : 1;
        }
        
        return 0;
    }

    /**
     * Compare two library children by walking up their owner libraries
     * until both belong to the same library.
     */
    private static int compareByLibrary(LibraryChildNode left, LibraryChildNode right)
    {
        LibraryChildNode n1 = left;
        LibraryChildNode n2 = right;

        // Each pass lifts both nodes one library level until they share an owner library; the loop
        // ends only through a return.
        do {
            StoredLibrary l1 = n1.getOwnerLibrary(), l2 = n2.getOwnerLibrary();

            if(l1 == null) {
                if(l2 == null) {
                    // Both are at the top level
                    return compareById(n1, n2);
                }
                // Find root-point of n2 and then compare
                n1 = left;
                // The deeper side is restarted from the original node and lifted once per
                // remaining ancestor of l2, so both sides end at the same depth before the next
                // pass.
                n2 = right;
                do {
                    n2 = n2.getOwnerLibrary();
                    l2 = l2.getOwnerLibrary();
                } while(l2 != null);
            } else {
                // n1.getParent() != null
                if(l2 == null) {
                    // Find root-point of n1 and then compare
                    n1 = left;
                    n2 = right;
                    do {
                        n1 = n1.getOwnerLibrary();
                        l1 = l1.getOwnerLibrary();
                    } while(l1 != null);
                } else {
                    // n1.getParent() != null,  n2.getParent() != null
                    if(l1.equals(l2)) {
                        // The 2 given children belong to the same parent
                        return l1.compareChildren(n1, n2);
                    }
                    // Neither side shares a library yet, so compare the two owner libraries one
                    // level up on the next pass.
                    n1 = l1;
                    n2 = l2;
                }
            }
        } while(true);
    }
    
    /**
     * Never returns 0; callers reach this only for distinct nodes, and equal numbers would order
     * as 1.
     */
    private static int compareByNodeNumber(PersistentNode left, PersistentNode right)
    {
        final long nid1 = left.getObjectId();
        final long nid2 = right.getObjectId();
        return nid1 < nid2 ? -1 : 1;
    }

    /**
     * Perform total ordering of two nodes, assuming that they are in the same document.
     * @param node1 first node to compare
     * @param node2 second node to compare
     * @return -1 if node1 should come before node2
     *        and 1 if node2 should come before node1
     */
    private static int compareNodeOrder(PersistentNode node1, PersistentNode node2)
    {
        // The n*1 variables are the current nodes and n*2 their parents; node1 and node2 are
        // reused below as depth-equalised starting points.
        PersistentNode n11 = node1;
        PersistentNode n21 = node2;
        PersistentNode n12;
        PersistentNode n22;

        // Go up tree until parents are the same

        do {
            n12 = n11.getParent();
            n22 = n21.getParent();

            if(n12 == null) {
                if(n22 == null) {
                    // Both nodes are document children?
                    return compareByNodeNumber( n11, n21);
                } else {
                    // Find root-point of n21, lifting node2 by the same number of levels
                    while(n22 != null) {
                        // While n21 is lifted to the root, node2 is lifted by the same number of
                        // steps, so node1 and node2 end at equal depth.
                        if(n22.equals(node1)) {
                            // node1 is an ancestor of node2...
                            // ... so the order test is not in parent position.
                            return -1;
                        } else {
                            node2 = node2.getParent();
                            n21 = n22;
                        }
                        n22 = n21.getParent();
                    }
                }
            } else {
                // n12.getParent() != null
                if(n22 == null) {
                    // Find root-point of n11, lifting node1 by the same number of levels
                    while(n12 != null) {
                        if(n12.equals(node2)) {
                            // node2 is an ancestor of node1.
                            // ... so this order test is not in parent position.
                            return 1;
                        } else {
                            node1 = node1.getParent();
                            n11 = n12;
                        }
                        n12 = n11.getParent();
                    }
                } else {
                    // n12.getParent() != null,  n22.getParent() != null
                    if(n12.equals(node2)) {
                        // node2 is an ancestor of node1.
                        // ... so this order test is not in parent position.
                        return 1;
                    } else if(n22.equals(node1)) {
                        // node1 is an ancestor of node2.
                        // ... so the order test is not in parent position.
                        return -1;
                    } else if(n12.equals(n22)) {
                        // The 2 given children belong to the same parent;
                        // stop the loop and compare the 2 children in parent position
                        break;
                    } else {
                        n11 = n12;
                        n21 = n22;
                        continue;
                    }
                }
            }

            // Both sides reached the top level; different top nodes fall back to node numbers,
            // while the same top node means a common ancestor below it.
            if(! n11.equals(n21)) {
                // Two different document-children
                return compareByNodeNumber( n11, n21);
            }

            // Restart from the equal-depth nodes and lift both in step until they share a parent;
            // this inner loop assumes a common parent exists.
            n11 = node1;
            n21 = node2;
            
            do {
                n12 = n11.getParent();
                n22 = n21.getParent();

                if(n12.equals(n22)) break;

                n11 = n12;
                n21 = n22;
            } while(true);
            break;
        } while(true);

        // n11 and n21 share a parent: scan the following siblings of both
        n12 = n11;
        // Walk forward from both siblings at once: whichever is found first among the other's
        // following siblings decides the order, and the scan stops after the shorter run.
        n22 = n21;
        do {
            n12 = n12.getNextSibling();
            if(n12 == null) {
                // n11 has no following sibling left, so it is last and n21 precedes it.
                return 1;
            } else if(n12.equals(n21)) {
                return -1;
            }
            n22 = n22.getNextSibling();
            if(n22 == null) {
                return -1;
            }
        } while(! n22.equals(n11));
        return 1;
    }
    
    /**
     * Documents that do not keep document order are ordered only by node number.
     */
    private static int compareInDocument(DocumentNode doc, PersistentNode node1, PersistentNode node2)
    {
        if( doc.usesDocumentOrder()) {
            // Use document order
            return compareNodeOrder( node1, node2);
        } else {
            return compareByNodeNumber( node1, node2);
        }
    }

    /**
     * An attribute found first in the parent's child list comes first; if neither is listed, node
     * numbers decide.
     */
    private static int compareAmongChildren(PersistentNode parent, PersistentNode left, PersistentNode right)
    {
        final ChildNodeList children = parent.getChildNodes();
        final int length = children.getLength();
        for(int i = 0; i < length; i++) {
            final PersistentNode child = children.item(i);
            if(child.equals(left)) {
                return -1;
            } else if(child.equals(right)) {
                return 1;
            }
        }
        
        return compareByNodeNumber(left, right);
    }

    /**
     * Order XQueryValue values (document nodes and child nodes).
     */
    public static int compare(XQueryValue left, XQueryValue right)
    {
        // Equal values give 0; every other branch returns only -1 or 1.
        if(left.equals(right)) return 0;
        
        PersistentNode node1 = left.asPersistentNode(), node2 = right.asPersistentNode();
        DocumentNode doc1 = node1.getDocument(), doc2 = node2.getDocument();
        if(doc1 == null) {
            if(doc2 == null) {
                // Compare the library-parents
                return compareByLibrary((LibraryChildNode)left, (LibraryChildNode)right);
            } else {
                // A document always precedes the nodes it contains.
                if(doc2.equals(left)) {
                    // 'left' is the document of 'right', so 'left' comes first.
                    return -1;
                } else {
                    // Find the order inside the library.
                    return compareByLibrary((LibraryChildNode)left, doc2);
                }
            }
        } else if(doc2 == null) {
            if(doc1.equals(right)) {
                // 'right' is the document of 'left', so 'right' comes first.
                return 1;
            } else {
                // Find the order inside the library.
                return compareByLibrary(doc1, (LibraryChildNode)right);
            }
        } else if(! doc1.equals(doc2)) {
            // There is order between 2 documents
            return compareByLibrary(doc1, doc2);
        } else if(node1.getNodeType() == Node.ATTRIBUTE_NODE) {
            // Attributes order with their owner element; an attribute without an owner element
            // sorts after every node of the document.
            final ElementNode ownerElement1 = ((AttributeNode)node1).getOwnerElement();

            if(node2.getNodeType() == Node.ATTRIBUTE_NODE) {
                final ElementNode ownerElement2 = ((AttributeNode)node2).getOwnerElement();

                if(ownerElement1 == null) {
                    return (ownerElement2 == null)
                        ? compareByNodeNumber( node1, node2)
                        : 1;
                } else {
                    if(ownerElement2 == null) {
                        return -1;
                    } else if(ownerElement2.equals(ownerElement1)) {
                        return compareAmongChildren( ownerElement1, node1, node2);
                    } else {
                        return compareInDocument( doc1, ownerElement1, ownerElement2);
                    }
                }
            } else {
                // An attribute of node2 itself comes after node2, as does an attribute without an
                // owner element.
                if(ownerElement1 != null && (! ownerElement1.equals(node2)) ) {
                    return compareInDocument( doc1, ownerElement1, node2);
                } else {
                    return 1;
                }
            }
        } else {
            if(node2.getNodeType() == Node.ATTRIBUTE_NODE) {
                final ElementNode ownerElement2 = ((AttributeNode)node2).getOwnerElement();

                // An element precedes its own attributes and any attribute without an owner
                // element.
                if(ownerElement2 != null && (! ownerElement2.equals(node1))) {
                    return compareInDocument( doc1, node1, ownerElement2);
                } else {
                    return -1;
                }
            } else {
                // This is the case for normal nodes in document on which
                // we need the order
                return compareInDocument( doc1, node1, node2);
            }
        }
    }
}
