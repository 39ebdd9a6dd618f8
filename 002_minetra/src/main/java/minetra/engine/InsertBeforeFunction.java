package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class InsertBeforeFunction implements FunctionDefinition {
    public boolean checkNargs(int nargs) {
        return (nargs == 3);
    }

    public ResultSequence createResult(SourceInfo info, QueryContext ctx, boolean subExpr, Expression[] args) {
        ResultSequence res = new InsertResult(info, ctx, subExpr, args);
        return res;
    }

    private final class InsertResult extends ResultSequence {
        private Expression insertExpr;
        private final ResultSequence targetSeq;
        private final ResultSequence positionSeq;
        private ResultSequence insertSeq;
        private int position;
        /**
         * State 0 reads the target prefix, 1 reads inserted items, 2 reads the rest of the target,
         * and 3 reads inserted items after the target has run out.
         */
        private int state;

        public InsertResult(SourceInfo info, QueryContext ctx, boolean subExpr, Expression[] args) {
            super(info, ctx);
            insertExpr = args[2];
            targetSeq = args[0].createResult(ctx, subExpr);
            // The position is read eagerly here, so an empty position argument fails when the
            // result is created rather than on the first getNext.
            positionSeq = args[1].createResult(ctx, true);
            XQueryValue n = positionSeq.getValue();
            if (n == null) {
                throw new MinetraXQueryErrorException(info, "XPTY0004",
                                                    "Illegal parameter #2 to function fn:insert-before" +
                                                    " - required at least one item in typed expression, but found none");
            }
            position = n.asInt();
            state = 0; // read first part
        }

        public XQueryValue getNext() {
            XQueryValue value;
            switch (state) {
                case 0:
                    // Position counts down once per emitted target item, and insertion starts at 1
                    // or below. Position 0 or a negative position therefore inserts before
                    // everything.
                    if (position <= 1) { // 1-based
                        state = 1; // read arg3 first
                        // The insert expression is evaluated only when it is first needed.
                        insertSeq = insertExpr.createResult(context, true);
                        return getNext();
                    }
                    position--;
                    // Example: target (a,b,c), position 2 and insert (x) give a, then x, then b
                    // and c.
                    value = targetSeq.getNext();
                    if (value == null) {
                        // A position beyond the target length appends the inserted items at the
                        // end.
                        state = 3; // read from arg3
                        insertSeq = insertExpr.createResult(context, true);
                        return insertSeq.getNext();
                    }
                    return value;
                case 1:
                    value = insertSeq.getNext();
                    if (value == null) {
                        state = 2; // read from arg1
                        return targetSeq.getNext();
                    }
                    return value;
                case 2:
                    return targetSeq.getNext();
                case 3:
                    return insertSeq.getNext();
            }
            return null;
        }

        public int getProperties() {
            return 0;
        }
    }

    public SequenceType getType() {
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }
}
