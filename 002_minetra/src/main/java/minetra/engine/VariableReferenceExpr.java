/*
 * Refers to a variable by its slot number and yields its items lazily. Each result looks up the
 * variable's LazyVariable from the context once, when created, then returns items one at a time by
 * a running index, pushing and popping the slot around every fetch.
 */
package minetra.engine;

/**
 * An expression which returns the items of a variable previously bound in the query context.
 */
public class VariableReferenceExpr extends Expression {

    private final int address;

    public VariableReferenceExpr(final SourceInfo info, final int slot) {
        super(info);
        address = slot;
    }

    @Override
    public ResultSequence createResult(final QueryContext context, final boolean ordered) {
        return new DeclaredVariableResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    private class DeclaredVariableResult extends ResultSequence {

        private final LazyVariable sequence;
        private int index;

        public DeclaredVariableResult(final QueryContext context) {
            super(VariableReferenceExpr.this.info, context);
            // The declaration is looked up when the result is created, not on each item.
            this.sequence = context.getVariableDeclaration(getAddress(VariableReferenceExpr.this));
            this.index = 0;
        }

        @Override
        public XQueryValue getNext() {
            // The slot is pushed for the duration of a single item fetch and popped right after,
            // so the variable stack is balanced per item.
            context.pushVariable(getAddress(VariableReferenceExpr.this));
            // The index advances by one per call; what comes back past the last item depends on
            // the LazyVariable.
            final XQueryValue item = sequence.getItem(index++);
            context.popVariable(getAddress(VariableReferenceExpr.this));
            return item;
        }

        @Override
        public int getProperties() {
            return sequence.getProperties();
        }
    }

    /**
     * Returns the address of the variable in the context.
     */
    public static int getAddress(final VariableReferenceExpr variable) {
        return variable.address;
    }
}
