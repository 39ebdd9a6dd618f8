/*
 * Represents an integer literal in a query: the text is parsed once into an integer value when the
 * expression is built, and every evaluation yields a constant result over that same value.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;

public class IntegerExpression extends Expression {
    private XQueryValue value;

    public IntegerExpression(final SourceInfo info, final String text) {
        super(info);
        value = new IntegerValue(text);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 307);
    }

    @Override
    public ResultSequence createResult(final QueryContext context, final boolean ordered) {
        return new IntResult(value);
    }


    private class IntResult extends ConstantValueResult {
        public IntResult(final XQueryValue value) {
            super(IntegerExpression.this.info, value);
        }

        public int cachedValue = -1;

        /**
         * Returns the literal as a position bound for the given predicate type and never returns
         * less than zero. For example, the literal 5 gives 5 for types 0, 2 and 4 and gives 4 for
         * types 1 and 3, while the literal 0 with type 1 gives -1, which is raised to 0.
         */
        @Override
        public int getPredicateValue(final short predType) {
            // The int form is computed on first use and kept; -1 marks it as not yet computed.
            if (cachedValue == -1)
                cachedValue = getValue().asInt();
            final int result;
            // Predicate types 1 and 3 take the value as an exclusive bound
            switch (predType) {
                case 0:
                case 2:
                case 4:
                    result = cachedValue;
                    break;
                case 1:
                case 3:
                    result = cachedValue - 1;
                    break;
                default:
                    throw new MinetraXQueryInternalException(IntegerExpression.this.info, "Unexpected predicate type in an integer expression.");
            }
            return result >= 0 ? result : 0;
        }
    }
}
