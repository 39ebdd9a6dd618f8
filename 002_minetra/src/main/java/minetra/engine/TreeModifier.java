/*
 * Propagates a change to a node or entry into the indexes that cover it, gathering handlers from
 * the container's index list and from each owner library above it. applyToNode and applyToEntry
 * build the handler lists, while applyAll takes caller-supplied lists. applyLibraryIndexes
 * dispatches on library child kind, and applyDescendants walks a subtree iteratively, calling
 * visitElement, visitAttribute and endElement. applyAttributeParents, with applyWithParent and
 * applyToSubtree, replays the ancestors of a changed node and, on demand, their other branches. In
 * every path, startDocument reaches each element handler before any element is visited.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Node;

/**
 * Internal class for running operations on an XML tree.
 */
public final class TreeModifier {
    private TreeModifier() {}

    /**
     * add is passed unchanged to lookupNode and createTraverser.
     */
    public static void applyToNode(ContainerNode libraryChild, PersistentNode top, boolean add) {
        ArrayList<TreeWalkHandler> elementIndexes = new ArrayList<TreeWalkHandler>();
        // Metadata indexes are only gathered when top is a LibraryChildNode; otherwise the list stays null
        // and applyIndexes takes the element-only path.
        boolean hasMetadata = top instanceof LibraryChildNode;
        ArrayList<Traverser> metadataIndexes = hasMetadata ? new ArrayList<Traverser>() : null;

        ContainerNode current = libraryChild;
        // Walks from libraryChild up through getOwnerLibrary to the outermost container, so
        // indexes defined at any level are collected; a container without an index list
        // contributes nothing.
        do {
            IndexList indexList = current.indexListIfAny();
            if (indexList != null) {
                Iterator<IndexBase> itr = indexList.iterator();
                while (itr.hasNext()) {
                    IndexBase index = itr.next();
                    // A NodeIndexPage yields an element handler; a KeyedAttributeBase yields a
                    // traverser only when metadata is being gathered.
                    if (index instanceof NodeIndexPage) {
                        elementIndexes.add(((NodeIndexPage)index).lookupNode(top, add));
                    } else if (hasMetadata && index instanceof KeyedAttributeBase) {
                        metadataIndexes.add(((KeyedAttributeBase)index).createTraverser(add));
                    }
                }
            }
            current = current.getOwnerLibrary();
        } while(current != null);

        applyIndexes(libraryChild, top, elementIndexes, metadataIndexes);
    }

    /**
     * An empty element list becomes a null array. When metadata was gathered, everything goes
     * through applyLibraryIndexes on top. Otherwise the element handlers are bracketed by
     * startDocument and endDocument around the ancestor replay and the subtree walk.
     */
    private static void applyIndexes(final ContainerNode libraryChild, final PersistentNode top, ArrayList<TreeWalkHandler> elementIndexes, final ArrayList<Traverser> metadataIndexes) {
        final int numElementIndexes = elementIndexes.size();
        final TreeWalkHandler[] elementMods = numElementIndexes == 0 ? null : elementIndexes.toArray(new TreeWalkHandler[numElementIndexes]);

        if (metadataIndexes != null) {
            final Traverser[] metadataMods = metadataIndexes.toArray(new Traverser[metadataIndexes.size()]);
            // Nothing is walked when both kinds are empty.
            if (elementMods != null || metadataMods.length != 0) {
                applyLibraryIndexes(top, elementMods, metadataMods, null);
            }
        } else {
            if (elementMods != null) {
                for (final TreeWalkHandler mod : elementMods) {
                    // This cast assumes libraryChild is a DocumentNode whenever element updaters
                    // exist and top is not a LibraryChildNode.
                    mod.startDocument((DocumentNode)libraryChild);
                }
                // Ancestors are replayed first, so the handlers see top's context before top's own
                // subtree.
                applyAttributeParents(top, elementMods);
                applyElementIndexes(top, elementMods);
                for (final TreeWalkHandler mod : elementMods) {
                    mod.endDocument();
                }
            }            
        }
    }

    /**
     * Unlike applyToNode, this updates keyed attribute indexes immediately inside the collection
     * loop, and it collects element handlers only when libraryChild is a DocumentNode.
     */
    public static void applyToEntry(final ContainerNode libraryChild, final HashEntry entry, final boolean add) {
        boolean hasElements = libraryChild instanceof DocumentNode;
        ArrayList<TreeWalkHandler> elementIndexes = hasElements ? new ArrayList<TreeWalkHandler>() : null;

        ContainerNode current = libraryChild;
        do {
            IndexList indexList = current.indexListIfAny();
            if (indexList != null) {
                Iterator<IndexBase> itr = indexList.iterator();
                while (itr.hasNext()) {
                    IndexBase index = itr.next();
                    if (hasElements && index instanceof NodeIndexPage) {
                        TreeWalkHandler updateModifier = ((NodeIndexPage)index).createEntry(libraryChild, add, entry);
                        // createEntry may return null, in which case that index gets no handler
                        // for this entry.
                        if (updateModifier != null) {
                            elementIndexes.add(updateModifier);
                        }
                    } else if (index instanceof KeyedAttributeBase) {
                        ((KeyedAttributeBase)index).applyToMatching(entry, add);
                    }
                }
            }
            current = current.getOwnerLibrary();
        } while (current != null);

        if (hasElements) {
            final int numElementIndexes = elementIndexes.size();
            if (numElementIndexes != 0) {
                final TreeWalkHandler[] elementMods = elementIndexes.toArray(new TreeWalkHandler[numElementIndexes]);

                final DocumentNode doc = (DocumentNode)libraryChild;
                for (final TreeWalkHandler mod : elementIndexes) {
                    mod.startDocument(doc);
                }
                final ElementNode docelem = doc.getDocumentElement();
                // A document without an element receives startDocument but no visits.
                if (docelem != null) {
                    // The whole document element subtree is walked with sidebranch true.
                    applyDescendants(docelem, elementMods, true);
                }
            }
        }
    }


    /**
     * Each empty list is turned into null, which is the signal applyLibraryIndexes uses to skip
     * that kind of index.
     */
    public static void applyAll(final ContainerNode libraryChild, final List<TreeWalkHandler> elementIndexes, final List<Traverser> metadataIndexes, final List<NodeVisitor> libraryIndexes) {
        applyLibraryIndexes(libraryChild,
               elementIndexes.size()    == 0 ? null : elementIndexes.toArray(new TreeWalkHandler[elementIndexes.size()]),
               metadataIndexes.size() == 0 ? null : metadataIndexes.toArray(new Traverser[metadataIndexes.size()]),
               libraryIndexes.size() == 0 ? null : libraryIndexes.toArray(new NodeVisitor[libraryIndexes.size()])
        );
    }

    /**
     * Recursion at kind 201 passes libraryIndexes as null, so library visitors see only the direct
     * children of the starting node, while element and metadata handlers reach every level below
     * it.
     */
    private static void applyLibraryIndexes(
            final PersistentNode top,
            final TreeWalkHandler[] elementIndexes,
            final Traverser[]         metadataIndexes,
            final NodeVisitor[] libraryIndexes) {
        /*
           Metadata indexes are applied to this node, library indexes to each
           of its children.
         */

        if (metadataIndexes != null) {
            // The cast requires top to be a LibraryChildNode whenever metadata traversers are
            // supplied.
            final LibraryChildNode libraryChild = (LibraryChildNode)top;
            for (final Traverser mod : metadataIndexes) {
                mod.apply(libraryChild);
            }
        }

        switch (top.getNodeType()) {
        // Each child is cast to LibraryChildNode for the library visitors, which run before that
        // child's own recursive pass.
        case 201:
            for (PersistentNode child = top.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (libraryIndexes != null) {
                    final LibraryChildNode libraryChild = (LibraryChildNode)child;
                    for (final NodeVisitor mod : libraryIndexes) {
                        mod.visit(libraryChild);
                    }
                }
                if (elementIndexes != null || metadataIndexes != null) {
                    applyLibraryIndexes(child, elementIndexes, metadataIndexes, null);
                }
            }
            break;

        case 9:
            final DocumentNode doc = (DocumentNode)top;
            if (elementIndexes != null) {
                for (final TreeWalkHandler mod : elementIndexes) {
                    mod.startDocument(doc);
                }
                final ElementNode docelem = doc.getDocumentElement();
                if (docelem != null) {
                    applyElementIndexes(docelem, elementIndexes);
                }
            }
            break;

        // Kind 203 needs no work beyond the metadata traversers already applied above.
        case 203:
            break;

        default:
            // Any other kind is reported as an internal error rather than ignored.
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown library child type " + top.getNodeType());
        }
    }

    /**
     * An element gets a full subtree walk with sidebranch false. An attribute is visited alone,
     * paired with its owner element's codes. Any other node type is left untouched.
     */
    private static void applyElementIndexes(final PersistentNode top, final TreeWalkHandler[] elementIndexes) {
        switch (top.getNodeType()) {
        case 1:
            /* Walk the element and its descendants. */
            applyDescendants(top, elementIndexes, false);
            break;

        case 2:
            /* Visit the single attribute together with its owner element */
            final AttributeNode attr = (AttributeNode)top;
            final int attruricode = attr.getUriCode();
            final int attrlocalcode = attr.getLocalNameCode();
            final ElementNode elem = attr.getOwnerElement();
            final int elemuricode = elem.getUriCode();
            final int elemlocalcode = elem.getLocalNameCode();
            for (final TreeWalkHandler mod : elementIndexes) {
                mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, false);
            }
            break;
        }
    }

    /**
     * The largest getFlags value across the handlers decides how much context is replayed: 0 means
     * none, 1 means only the immediate parent, and anything higher means the whole ancestor chain.
     * For flags (0, 1, 2), max is 2 and applyWithParent runs. For an attribute, the parent is its
     * owner element.
     */
    private static void applyAttributeParents(final PersistentNode top, final TreeWalkHandler[] elementIndexes) {
        final boolean attribute = top.getNodeType() == Node.ATTRIBUTE_NODE;
        int max = 0;
        for (final TreeWalkHandler mod : elementIndexes) {
            final int check = mod.getFlags(attribute);
            if (check > max) {
                max = check;
            }
        }
        if (max > 0) {
            final PersistentNode parent = attribute ? ((AttributeNode)top).getOwnerElement() : top.getParent();
            // A top without a parent has no context to replay.
            if (parent != null) {
                if (max == 1) {
                    applyToSubtree(parent, top, elementIndexes, true, false);
                } else {
                    applyWithParent(parent, top, elementIndexes, true);
                }
            }
        }
    }

    /**
     * Recurses to the highest ancestor below the document node first, so the visitElementStart
     * calls run from the outermost ancestor downward. isParent is true only for the immediate
     * parent. Each level returns whether it walked its other children, and that flag is passed to
     * the level below.
     */
    private static boolean applyWithParent(final PersistentNode node, final PersistentNode child, final TreeWalkHandler[] elementIndexes, final boolean isParent) {
        final PersistentNode parent = node.getParent();
        boolean checkParentDescendants = false;
        if (parent != null && parent.getNodeType() != Node.DOCUMENT_NODE) {
            checkParentDescendants = applyWithParent(parent, node, elementIndexes, false);
        }
        return applyToSubtree(node, child, elementIndexes, isParent, checkParentDescendants);
    }

    /**
     * Visits node with visitElementStart on every handler. It then visits node's attributes if any
     * handler isSkippable and node's other children if any isBuffering, in both cases leaving out
     * child, the branch leading to the change. A non-element node takes checkParentDescendants
     * instead of asking the handlers, and the returned flag tells the caller whether this level
     * walked its side branches.
     */
    private static boolean applyToSubtree(final PersistentNode                    node,
                                          final PersistentNode                    child,
                                          final TreeWalkHandler[] elementIndexes,
                                          final boolean                         isParent,
                                          final boolean                         checkParentDescendants) {
        boolean checkAttributes;
        boolean checkDescendants;
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            final ElementNode elem = (ElementNode)node;
            final int elemuricode = elem.getUriCode();
            final int elemlocalcode = elem.getLocalNameCode();
            checkAttributes = false;
            checkDescendants = false;
            for (final TreeWalkHandler mod : elementIndexes) {
                mod.visitElementStart(elem, elemuricode, elemlocalcode, isParent);
                if (!checkAttributes) {
                    checkAttributes = mod.isSkippable();
                }
                if (!checkDescendants) {
                    checkDescendants = mod.isBuffering();
                }
            }

            if (checkAttributes) {
                for (AttributeNode attr = elem.getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                    // child lies on the changed path; when child is an attribute, exactly that
                    // attribute is skipped here.
                    if (!child.equals(attr)) {
                        final int attruricode = attr.getUriCode();
                        final int attrlocalcode = attr.getLocalNameCode();
                        for (final TreeWalkHandler mod : elementIndexes) {
                            mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, true);
                        }
                    }
                }
            }
        } else {
            checkDescendants = checkParentDescendants;
        }

        if (checkDescendants) {
            for (PersistentNode c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (!child.equals(c)) {
                    applyDescendants(c, elementIndexes, true);
                }
            }
        }
        return checkDescendants;
    }

    /**
     * Iterative pre-order walk of top's subtree that never leaves top. Each element gets
     * visitElement, its attributes if any handler isTextAllowed, and its children if any
     * isContinuable; non-element nodes are always descended into. Each visited element later gets
     * exactly one endElement. For top E with children T (text) and F: E is visited, T is entered
     * and closed without endElement, F is visited and closed, then E is closed and the walk
     * returns.
     */
    private static void applyDescendants(final PersistentNode top, final TreeWalkHandler[] elementIndexes, final boolean sidebranch) {
        boolean checkAttributes;
        boolean checkDescendants;
        PersistentNode walk = top;
        while (true) {
            if (walk.getNodeType() == Node.ELEMENT_NODE) {
                final ElementNode elem = (ElementNode)walk;
                final int elemuricode = elem.getUriCode();
                final int elemlocalcode = elem.getLocalNameCode();
                checkAttributes = false;
                checkDescendants = false;
                for (final TreeWalkHandler mod : elementIndexes) {
                    mod.visitElement(elem, elemuricode, elemlocalcode, sidebranch);
                    if (!checkAttributes) {
                        checkAttributes = mod.isTextAllowed();
                    }
                    if (!checkDescendants) {
                        checkDescendants = mod.isContinuable();
                    }
                }
                if (checkAttributes) {
                    for (AttributeNode attr = elem.getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
                        final int attruricode = attr.getUriCode();
                        final int attrlocalcode = attr.getLocalNameCode();
                        for (final TreeWalkHandler mod : elementIndexes) {
                            mod.visitAttribute(elem, elemuricode, elemlocalcode, attr, attruricode, attrlocalcode, sidebranch);
                        }
                    }
                }
            } else {
                // Non-elements have no handler veto; the getFirstChild check below still stops the
                // descent when there are no children.
                checkDescendants = true;
            }

            final PersistentNode child;
            if (checkDescendants && (child = walk.getFirstChild()) != null) {
                walk = child;
                continue;
            }

            // Close finished nodes until a next sibling is found or top is reached
            while (true) {
                if (walk.getNodeType() == Node.ELEMENT_NODE) {
                    for (final TreeWalkHandler mod : elementIndexes) {
                        mod.endElement();
                    }
                }

                // Checked after endElement so that top is closed too, and before moving to a
                // sibling so that the walk never escapes top.
                if (walk.equals(top)) {
                    return;
                }

                final PersistentNode next = walk.getNextSibling();
                if (next != null) {
                    walk = next;
                    break;
                } else {
                    // Climbing to the parent re-enters this loop, which closes the parent before
                    // looking for its sibling.
                    walk = walk.getParent();
                }
            }
        }
    }


}
