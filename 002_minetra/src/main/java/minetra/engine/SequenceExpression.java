/*
 * Concatenates the results of several expressions into one sequence. createResult returns the only
 * expression's own result when there is just one, and otherwise a SequenceResult that creates each
 * sub-result lazily and drains them in order. getType folds the member types into one, widening
 * the cardinality as it goes.
 */
package minetra.engine;

public class SequenceExpression extends Expression {


    private Expression[] expressions;

    public SequenceExpression(SourceInfo info, Expression[] e) {
        super(info);
        expressions = e;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        // A single-member sequence skips the wrapper entirely.
        if (expressions.length == 1) {
            return expressions[0].createResult(context, ordered);
        }
        return new SequenceResult(info, context, ordered, expressions);
    }

    @Override
    public SequenceType getType() {
        // At least one expression is expected, since expressions[0] is read unconditionally.
        int i = 0;
        SequenceType t = expressions[i++].getType();
        while (i < expressions.length) {
            Expression expr = expressions[i++];
            SequenceType t2 = expr.getType();

            /*
             * By taking the coercion, we have to take the unknown handling into
             * account.
             */
            t = t.coerceTo(t2.getSchemaType());
            // Any member whose cardinality code differs from 4 makes the combined type possibly
            // multiple.
            if (t2.getCardinality() != 4) {
                t = t.withPossiblyMultiple(true);
            }
        }
        return t;
    }

    public static class SequenceResult extends ResultSequence {

        private boolean ordered;

        private int position;
        private ResultSequence[] results;
        private Expression[] expressions;

        public SequenceResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] e) {
            super(info, context);
            expressions = e;
            results = new ResultSequence[expressions.length];
            this.ordered = ordered;
            position = 0;
            // Only the first sub-result is created up front; later ones are created when getNext
            // reaches them.
            results[0] = expressions[0].createResult(context, ordered);
        }

        @Override
        public XQueryValue getNext() {
            // For expressions yielding (1, 2), (), (3): 1 and 2 come from results[0], results[1]
            // is created and is empty at once, 3 comes from results[2], and the next call returns
            // null.
            while (position < results.length) {
                XQueryValue value = results[position].getNext();
                if (value != null) {
                    return value;
                }
                if (++position == results.length) {
                    /*
                     * We are out of values.
                     */
                    return null;
                }
                if (results[position] == null) {
                    results[position] = expressions[position].createResult(context, ordered);
                }
            }
            return null;
        }

        @Override
        public int getProperties() {
            return 0;
        }
        
        @Override
        public boolean lastValueWasUnassigned() {
            // Forces every sub-result into existence, then reports true only when all of them
            // report their last value as unassigned.
            boolean unassigned = true;
            for (int i = 0; i < expressions.length; i++) {
                if (results[i] == null) {
                    results[i] = expressions[i].createResult(context, ordered);
                }
                unassigned &= results[i].lastValueWasUnassigned();
            }
            return unassigned;
        }
    }

}
