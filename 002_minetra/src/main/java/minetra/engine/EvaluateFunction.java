/*
 * Implements a one-argument function that takes its argument as a query string, runs it through
 * the context's library and streams that query's results. The argument is evaluated and the query
 * is executed when the result is created, so getNext only drains an iterator that already exists.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Iterator;

public class EvaluateFunction implements FunctionDefinition {

    public ResultSequence createResult(SourceInfo info, QueryContext context, boolean ordered, Expression[] args) {
        ResultSequence res = new MinetraEvaluateResult(info, context, args);
        return res;
    }

    public boolean checkNargs(int argc) {
        return argc == 1;
    }

    private static class MinetraEvaluateResult extends ResultSequence {

        private Expression queryArgument;
        private ResultSequence argumentResult;
        private Iterator<? extends MinetraXQueryValueIf> resultIterator;

        /**
         * An empty argument value raises XPTY0004 here, before any query runs. Otherwise the
         * value's string form is executed against the context's collection registry.
         */
        public MinetraEvaluateResult(SourceInfo info, QueryContext context, Expression[] args) {
            super(info, context);
            queryArgument = args[0];
            argumentResult = queryArgument.createResult(context, true);
            XQueryValue value = argumentResult.getValue();
            if (value == null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004", "empty sequence as argument in minetra:evaluate call");
            }
            String query = value.asString();
            resultIterator = context.getLibrary().executeXQuery(query, context.getCollectionRegistry());
        }

        @Override
        public XQueryValue getNext() {
            if (resultIterator.hasNext()) {
                return (XQueryValue)resultIterator.next();
            } else {
                // Null marks the end of the sequence once the executed query's iterator is
                // exhausted.
                return null;
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }

    /**
    * Gets the static type of this function call.
    */
    public SequenceType getType() {
        // The static type is item star because what the evaluated query returns is only known once
        // it runs.
        return SequenceType.ITEM_STAR;
    }

    public boolean isUpdating() {
        return false;
    }
}
