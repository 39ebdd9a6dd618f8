/*
 * Evaluates the preceding-sibling axis from the value the operand's result yields through
 * getValue, with the operand evaluated in order. Each getNext call steps one sibling backward with
 * previousSiblingNode, so siblings come out nearest first, in reverse document order.
 */
package minetra.engine;

/**
 * The precending-sibling axis.
 *
 */
public class PrecedingSiblingAxis extends UnaryExpression {

    public PrecedingSiblingAxis(SourceInfo info, Expression e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        return new PrecedingSiblingAxisResult(context);
    }

	@Override
	public SequenceType getType() {
		return SequenceType.NODE_STAR;
	}
	
    private class PrecedingSiblingAxisResult extends ResultSequence {

        private ResultSequence inputResult;
        private XQueryValue current;

        public PrecedingSiblingAxisResult(QueryContext context) {
            super(PrecedingSiblingAxis.this.info, context);
            this.inputResult = PrecedingSiblingAxis.this.operand.createResult(context, true);
            XQueryValue value = inputResult.getValue();
            current = value;
        }

        public XQueryValue getNext() {
            // current moves before it is returned, so the starting node itself is never produced.
            // Once no earlier sibling exists, current stays null.
            if (current != null) {
				current = current.previousSiblingNode();
            }
            return current;
        }

        public int getProperties() {
            return 5;
        }

    }

}
