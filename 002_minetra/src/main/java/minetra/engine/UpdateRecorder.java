package minetra.engine;

import java.util.LinkedList;

import org.w3c.dom.Node;

/**
 * Records, for a document's changes, the inverse operations as an update query; operations are
 * prepended, so replaying them undoes the newest change first.
 */
public class UpdateRecorder {

    private final DocumentNode document;

    private final LinkedList<NodeOperation> operations = new LinkedList<NodeOperation>();

    public UpdateRecorder(DocumentNode document) {
        this.document = document;
    }

    /**
     * Records an insert operation for the node and detaches the node
     * from its parent.
     * 
     * @param node the node to record and detach
     */
    public void replaceWithCopy(PersistentNode node) {
        PersistentNode parentNode;

        // A first child is restored by insertion at the start of its parent; otherwise it goes
        // after its previous sibling.
        if (node.getPreviousSibling() == null) {
            addOperation(InsertAppendOperation.create(document, node));
        } else {
            addOperation(InsertAfterOperation.createFromNode(document, node));
        }

        parentNode = node.getParent();
        if (parentNode != null) {
            // Removal also clears the node's parent and sibling links, so the node stands detached.
            parentNode.removeNode(node);
        }

        
    }
    
    /**
     * Mirrors a move onto the old tree: a copy of newNode is inserted at the matching position
     * under oldContextNode, and its removal is recorded.
     */
    public void recordMove(PersistentNode newNode, PersistentNode oldContextNode, PersistentNode oldContextPrev, PersistentNode oldContextParent, PersistentNode newContextNode) {

        // Import a copy of the new node
        PersistentNode oldNode = document.importNode(newNode);

        // figure out where to insert the new node
        if (newContextNode.equals(newNode)) {
            // copied node equals destination node, replace it
            if (oldContextPrev == null) {
                PersistentNode oldFirstChild = oldContextParent.getFirstChild();
                oldContextParent.insertNodeBefore((Node) oldNode, (Node) oldFirstChild);
            } else {
                insertAfter(oldContextParent, oldNode, oldContextPrev);
            }
        } else {
            // destination node is somewhere else

            PersistentNode newPrev = newNode.getPreviousSibling();
            if (newPrev == null) {
                // we copied the first child
                PersistentNode newParent = newNode.getParent();

                PersistentNode oldParent;
                // Relative paths are computed in the new tree and replayed from oldContextNode, so
                // both trees must share the same shape above the insertion point.
                if (newContextNode.equals(newParent)) {
                    // the destination parent equals the original parent
                    oldParent = oldContextNode;
                } else {
                    // the destination parent is somewhere lower/higher in
                    // the hierarchy
                    final String select = NodeOperation.relativePath(
                        newParent, newContextNode);
                    oldParent = NodeOperation.selectPath(
                        select, oldContextNode);
                }

                // insert new node in first position of parent
                PersistentNode oldFirstChild = oldParent.getFirstChild();
                oldParent.insertNodeBefore((Node) oldNode, (Node) oldFirstChild);
            } else {
                final String select = NodeOperation.relativePath(
                    newPrev, newContextNode);

                // there is a previous sibling
                PersistentNode oldPrev = NodeOperation.selectPath(select,
                    oldContextNode);

                PersistentNode oldParent = oldPrev.getParent();
                insertAfter(oldParent, oldNode, oldPrev);
            }

        }

        // create removeOperation
        RemoveOperation remove = RemoveOperation.create(document, oldNode);

        // register operations
        addOperation(remove);
    }

    private void insertAfter(PersistentNode oldParent, PersistentNode oldNode, PersistentNode oldPrev) {
        // With no following sibling, insertion after oldPrev becomes an append.
        PersistentNode oldNextSibling = oldPrev.getNextSibling();
        if (oldNextSibling == null) {
            oldParent.appendNode(oldNode);
        } else {
            oldParent.insertNodeBefore(oldNode, oldNextSibling);
        }
    }

    public XUpdateQuery getChangeList() {
        return XUpdateQuery.createFrom(document, operations);
    }

    private void addOperation(NodeOperation operation) {
        operations.addFirst(operation);
    }


}
