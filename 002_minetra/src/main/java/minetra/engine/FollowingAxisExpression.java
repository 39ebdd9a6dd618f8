package minetra.engine;

/**
 * Axis expression whose result is built lazily from the operand's result, which is requested in
 * document order.
 */
public class FollowingAxisExpression extends UnaryExpression {

    public FollowingAxisExpression(SourceInfo info, Expression operand) {
        super(info, operand);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new FollowingAxisResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.NODE_STAR;
    }

    // following::
    // This is the set of nodes that start after the end of the context
    // node and do not descend from it.
    private class FollowingAxisResult extends ResultSequence {
        private ResultSequence input;
        private XQueryValue current;

        public FollowingAxisResult(QueryContext context) {
            super(FollowingAxisExpression.this.info, context);
            input = FollowingAxisExpression.this.operand.createResult(
                    context, true);
            // Only the first value of the operand is taken; an empty operand leaves current null
            // and the result empty.
            current = input.getValue();
            // Positions current on its first result before any getNext call, so getNext can return
            // current directly.
            next();
        }

        private void next() {
            // Moves to the next sibling, falling back to the parent when there is none, until a
            // sibling is found or there is no parent, which ends the sequence.
            while (true) {
                if (current == null)
                    return;
                XQueryValue next = current.nextSiblingNode();
                if (next != null) {
                    current = next;
                    break;
                }
                current = current.parentNode();
            }
        }

        @Override
        public XQueryValue getNext() {
            XQueryValue retval = current;
            if (retval == null)
                return null;
            // The first child is the next value; when there is none the sibling and parent walk in
            // next() takes over.
            XQueryValue next = current.firstChildNode();
            if (next == null)
                next();
            else
                current = next;
            return retval;
        }

        @Override
        public int getProperties() {
            // The properties value is passed through as a raw number; its bit meaning is defined
            // by ResultSequence.
            return 3;
        }
    }
}
