/*
 * An updating XQuery function that takes one node sequence and queues its removal. callTyped
 * collects the nodes into a RemoveModification, registers it with the query context, and returns a
 * constant null result, so nothing is removed until apply runs. apply removes attributes from
 * their owner element, detaches document nodes and node types 201 and 203 from their owning
 * library, and removes every other node from its parent. Each affected parent is then normalized
 * once.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Removes nodes from their parent or owning library as a pending update.
 *
 */
public class RemoveNodes extends TypedFunction {
    private SequenceType[] signature = new SequenceType[] {
        SequenceType.NODE_STAR
    };

    @Override
    public ResultSequence callTyped(SourceInfo info, QueryContext context, boolean ordered, ResultSequence[] args) {
        ArrayList<PersistentNode> nodes = new ArrayList<PersistentNode>();
        // Reads the first argument until getNext returns null, converting every item with
        // asPersistentNode.
        for (XQueryValue value=args[0].getNext(); value!=null; value=args[0].getNext()) {
            nodes.add(value.asPersistentNode());
        }
        // Only the pending modification is recorded here; the tree is changed when apply is
        // called.
        context.addModification(new RemoveModification(nodes), info);
        return new ConstantValueResult(info, null);
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    static class RemoveModification implements Updatable {
        private final java.util.Collection<PersistentNode> nodes;

        public RemoveModification(java.util.Collection<PersistentNode> nodes) {
            this.nodes = nodes;
        }

        public java.util.Collection<? extends PersistentNode> getNodes() {
            return this.nodes;
        }

        public void apply() {
            // A set, so a parent with several removed children is normalized once, and only after
            // all removals are done.
            HashSet<PersistentNode> nodesToNormalize = new HashSet<PersistentNode>();
            for (Iterator<PersistentNode> it=nodes.iterator(); it.hasNext(); ) {
                PersistentNode domNode = it.next();
                switch (domNode.getNodeType()) {
                case Node.ATTRIBUTE_NODE:
                    if (((AttributeNode)domNode).getOwnerElement()!=null) {
                        ((AttributeNode)domNode).getOwnerElement().removeAttributeNode((AttributeNode)domNode);
                    }
                    break;
                case Node.DOCUMENT_NODE:
                case 201:
                case 203:
                    if (((ContainerNode) domNode).getOwnerLibrary() != null) {
                        ((ContainerNode) domNode).getOwnerLibrary().detachChild((Node)domNode);
                    }
                    break;
                default:
                    // Nodes with no parent are skipped without error.
                    final PersistentNode parent = domNode.getParent();
                    if (parent !=null) {
                        parent.removeNode(domNode);
                        nodesToNormalize.add(parent);
                    }
                }
            }
            for (PersistentNode node : nodesToNormalize) {
                node.normalize();
            }
        }
    }

    @Override
    public SequenceType[] getTypes(int argc) {
        return signature;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
