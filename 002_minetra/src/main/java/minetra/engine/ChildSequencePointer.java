/*
 * Evaluates to the node reached by walking down from the root node through a list of integer
 * positions, each picking the n-th element child (counting from 1) of the node reached so far. The
 * positions come from an ExpressionList turned into a resettable cursor at construction. The
 * result is a node set holding that node, or an empty node set when any step finds no such child.
 */
package minetra.engine;

import org.w3c.dom.Node;

/**
 * Selects a node by its path of element child positions from the root node.
 */
public class ChildSequencePointer extends ContextualExpression {

    private ExpressionList nodeIndex;
    private ExpressionCursor sequenceIterator;

    public ChildSequencePointer(ExpressionList intList) throws XPathException {
        nodeIndex = intList;
        sequenceIterator = intList.asSequence();
    }

    /**
     * Only element children are counted, starting at 1. Example: with children text, <a>, comment,
     * <b>, pos 2 gives <b>; pos 0 or a pos past the last element child gives null.
     */
    private static Node childAt(Node start, int pos) {
        int childno = 0;
        Node child = start.getFirstChild();
        while (child != null &&
                (child.getNodeType() != Node.ELEMENT_NODE ||
                        // count the element children
                        ++childno != pos)) {
            child = child.getNextSibling();
        }
        return child;
    }

    public static PathNode resolvePath(Node rootNode, ExpressionCursor sequenceIterator) {
        Node curNode = rootNode;
        // The cursor is reset first, so every evaluation walks the full position list again.
        sequenceIterator.reset();
        while (curNode != null && sequenceIterator.hasMoreElements()) {
            int pos = ((Integer) sequenceIterator.nextElement()).intValue();
            curNode = childAt(curNode, pos);
        }

        return (PathNode) curNode;
    }

    @Override
    public AbstractValue evaluateInternal() throws XPathException {
        PathNode ret = resolvePath((Node) rootNode, sequenceIterator);
        if (ret != null) {
            return new NodeSetValue(new SingleItemSequence(ret));
        }

        return new NodeSetValue(new EmptyNodeSet());
    }
}
