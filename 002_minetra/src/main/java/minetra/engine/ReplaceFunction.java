/*
 * Implements an updating replace that records a change instead of altering the tree at once.
 * callTyped checks that the target is not a document or fragment and has a parent (an attribute's
 * owner element counts as its parent). It then normalizes the replacement sequence as element
 * content for the target's document and stores a ReplaceNodeModification in the query context.
 * That modification's apply inserts the replacements and removes the target.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class ReplaceFunction extends TypedFunction {

    private static final SequenceType[] ARG_TYPES = new SequenceType[]{SequenceType.NODE_ONE, SequenceType.NODE_STAR};

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        PersistentNode target = args[0].getNext().asPersistentNode();
        if (target.getNodeType() == Node.DOCUMENT_NODE || target.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "Cannot replace a document node");
        }
        PersistentNode parent;
        if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            // Attribute nodes get their parent-property from the owner element
            parent = ((AttributeNode) target).getOwnerElement();
        } else {
            parent = target.getParent();
        }
        if (parent == null) {
            throw new MinetraXQueryErrorException(info, "XPTY0004", "The target node of a replace expression does not have a parent property");
        }
        ArrayList<PersistentNode> contents = new ArrayList<PersistentNode>();
        // The replacement sequence is normalized the same way as element content, for the
        // target's document. Adjacent atomic values therefore become text nodes.
        ResultSequence contentRes = new ElementConstructor.ElementContentResult(context, args[1], target.getDocument(), true);
        // Each replacement comes out as a node, since the content result turns atomic values into
        // text nodes.
        for (XQueryValue replacement = contentRes.getNext(); replacement != null; replacement = contentRes.getNext()) {
            contents.add(replacement.asPersistentNode());
        }
        context.addModification(new ReplaceNodeModification(info, parent, target, contents), info);
        return new ConstantValueResult(info, null);
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return ARG_TYPES;
    }

    public boolean checkNargs(int argc) {
        return argc == 2;
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    /**
     * Holds one pending replacement; getNodes reports only the target as the affected node.
     */
    static class ReplaceNodeModification implements Updatable {
        private final PersistentNode parent;
        private final PersistentNode target;
        private final ArrayList<PersistentNode> contents;
        private final SourceInfo info;

        public ReplaceNodeModification(SourceInfo info, PersistentNode parent, PersistentNode target, ArrayList<PersistentNode> contents) {
            this.info = info;
            this.parent = parent;
            this.target = target;
            this.contents = contents;
        }

        public Collection<? extends PersistentNode> getNodes() {
            return Collections.singleton(target);
        }

        /**
         * Checks the document root count before changing the tree: the existing root, plus element
         * replacements, minus the target if it is an element. Replacing the root with one element
         * gives 1 + 1 - 1 = 1 and passes; replacing a comment beside the root with an element
         * gives 2 and fails.
         */
        public void apply() {
            long elemCount = 0;
            if (parent.getNodeType() == Node.DOCUMENT_NODE) {
                PersistentNode rootElem = ((DocumentNode) parent).getDocumentElement();
                if (rootElem != null) {
                    elemCount++;
                }
            }
            for (PersistentNode node : contents) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    elemCount++;
                }
            }
            if (target.getNodeType() == Node.ELEMENT_NODE) {
                elemCount--;
            }
            // The root element count is checked before the tree is changed.
            if (parent.getNodeType() == Node.DOCUMENT_NODE && elemCount > 1L) {
                throw new MinetraXQueryErrorException(info, "XPTY0004", "minetra:replace(): replacement lead to more than one document root node");
            }
            // Replacements are inserted before the target in sequence order, so they take its
            // place; attributes are set on the parent element instead.
            for (PersistentNode node : contents) {
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    if (parent.getNodeType() != Node.ELEMENT_NODE) {
                        throw new MinetraXQueryErrorException(info, "XPTY0004", "minetra:replace(): Cannot insert an attribute node into a non-element node, found a " + parent.getNodeName());
                    }
                    ((ElementNode) parent).setAttributeNodeNS((Attr) node);
                    continue;
                }
                parent.insertNodeBefore(node, target);
            }
            // A replacement attribute with the same name may already have displaced the target, so
            // removal needs the target to still have an owner element.
            if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
                if (((AttributeNode) target).getOwnerElement() != null) {
                    ((ElementNode) parent).removeAttributeNode((Attr) target);
                }
            } else {
                parent.removeNode(target);
            }
        }
    }

    @Override
    public boolean isUpdating() {
        return true;
    }

}
