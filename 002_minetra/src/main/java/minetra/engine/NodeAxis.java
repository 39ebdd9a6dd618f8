package minetra.engine;

import org.w3c.dom.Node;

/**
 * The child (0), descendant (1), descendant-or-self (2) and self (3) axes of the node the operand
 * yields, in document order.
 */
public class NodeAxis extends UnaryExpression {
    private final int axis;

    public NodeAxis(SourceInfo info, int axis, Expression operand) {
        super(info, operand);
        this.axis = axis;
    }

    @Override
    public SequenceType getType() {
        // Only the self axis yields at most one node.
        return axis == 3 ? SequenceType.NODE_ONE : SequenceType.NODE_STAR;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new NodeAxisResult(context);
    }

    private final class NodeAxisResult extends ResultSequence {
        private final Node origin;
        private Node next;

        private NodeAxisResult(QueryContext context) {
            super(NodeAxis.this.info, context);
            XQueryValue value = operand.createResult(context, true).getValue();
            // An operand value that is not a node gives an empty result.
            origin = value instanceof Node ? (Node) value : null;
            if (origin == null) {
                next = null;
            } else if (axis >= 2) {
                // Descendant-or-self and self start at origin itself; the descendant axis starts
                // at the first child instead.
                next = origin;
            } else {
                // Attributes are treated as childless, so the child and descendant axes of an
                // attribute are empty.
                next = origin.getNodeType() == Node.ATTRIBUTE_NODE ? null : origin.getFirstChild();
            }
        }

        @Override
        public XQueryValue getNext() {
            Node current = next;
            if (current == null) {
                return null;
            }
            if (axis == 0) {
                next = current.getNextSibling();
            } else if (axis == 3) {
                next = null;
            } else {
                next = following(current);
            }
            return (XQueryValue) current;
        }

        /** The next node of a preorder walk below origin, or null past its last descendant. */
        private Node following(Node node) {
            // For an attribute origin on descendant-or-self, skipping children makes the walk end
            // after the attribute itself.
            if (node.getNodeType() != Node.ATTRIBUTE_NODE && node.getFirstChild() != null) {
                return node.getFirstChild();
            }
            // The climb stops at origin, so the walk never leaves its subtree. For example, with
            // origin A and last descendant C, climbing from C reaches A and returns null.
            for (Node n = node; n != null && !n.isSameNode(origin); n = n.getParentNode()) {
                if (n.getNextSibling() != null) {
                    return n.getNextSibling();
                }
            }
            return null;
        }

        @Override
        public int getProperties() {
            return 7;
        }
    }
}
