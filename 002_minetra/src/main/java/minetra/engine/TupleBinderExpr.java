/*
 * Builds a single-item sequence holding a tuple of the current values of the variables at the
 * given context addresses.
 */
package minetra.engine;

public class TupleBinderExpr extends Expression {
    private final int[] varAddrs;

    public TupleBinderExpr(SourceInfo info, int[] varAddrs) {
        super(info);
        this.varAddrs = varAddrs;
    }

    @Override
    public ResultSequence createResult(QueryContext context,
        boolean calledInNavigationalContext) {
        return new TupleBinderResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    /**
     * Yields one ValueTupleValue and then null. The exhausted flag belongs to each result, so
     * every createResult call yields a new tuple.
     */
    private class TupleBinderResult extends ResultSequence {

        private boolean exhausted;

        public TupleBinderResult(QueryContext ctx) {
            super(TupleBinderExpr.this.info, ctx);
        }

        @Override
        public XQueryValue getNext() {
            if (exhausted)
                return null;

            // Variables are read at the first getNext call, not when the result is created. For
            // varAddrs {3, 7}, the tuple holds two bindings in that order.
            final PropertiesProvider[] bindings = new PropertiesProvider[varAddrs.length];
            for (int i = 0; i < bindings.length; i++) {
                bindings[i] = context.getVariable(varAddrs[i]);
            }
            ValueTupleValue result = new ValueTupleValue(bindings);
            exhausted = true;
            return result;
        }

        @Override
        public int getProperties() {
            return 0;
        }

    }

}
