package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class OrderByExpr extends Expression
{

    /** Variable bindings. Can be for-clauses or a where condition 
     * of for type. */
    private final Expression binder;
    /** Order specifications */
    private final List<Expression> orderSpecs;
    /**
     * Entries may be null. A non-null entry computes the ascending flag of the order spec at the
     * same index when a result is created.
     */
    private final List<Expression> orderFlagExprs;
    /** Order flags, one pair per order spec.
     * The last entry is for stable expressions. */
    private final boolean[][] orderFlags;
    /** Return expression */
    private final Expression returnExpr;
    private final int[] binderVarAddrs;
    private final boolean stable;

	/**
     * Create an order by expression. This sorts the bindings returned by the {@link binder}
     * according to the specifications in {@link orderSpecs} and then evaluates the return
     * expression for each binding. <br/><br/>
     * 
     * The order flags are double booleans. The first is to indicate an ascending
     * versus a descending sort order (true for ascending). The second flag is for
     * empty sequences: false indicates sort first.
     * 
     * @param info 
     * @param binder The binding expression, this binds a list of variables.
     * @param stable Whether to sort with stable ordering of equivalent items.
     * @param orderSpecs List of order specifications.
     * @param orderFlagExprs List of order flags
     * @param orderFlags Order flags {@link OrderByExpr#orderFlags}
     * @param binderVarAddrs The addresses of the {@link VariableExpression}s in the returnExpr
     * @param returnExpr Expression to return
     */
	public OrderByExpr(SourceInfo info, Expression binder,
	        boolean stable, List<Expression> orderSpecs,
	        List<Expression> orderFlagExprs,
			ArrayList<boolean[]> orderFlags,
			int[] binderVarAddrs, Expression returnExpr) {
        super(info);
        this.binder       = binder;
        this.stable       = stable;
        this.orderSpecs   = orderSpecs;
        this.orderFlagExprs = orderFlagExprs;
        this.returnExpr   = returnExpr;
        this.binderVarAddrs = binderVarAddrs;
        // toArray fills one slot per order spec and leaves one extra, set next for the stable
        // position key. With two specs the array has three entries, and index 2 belongs to the
        // position.
        this.orderFlags     = orderFlags.toArray(new boolean[orderFlags.size()+1][]);
        this.orderFlags[this.orderFlags.length-1] = new boolean[] {true, false};
	}

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        // Writes into the shared flag array. Only the ascending flag is computed here; the
        // empty-ordering flag stays as built.
        for (int i=0; i<orderFlagExprs.size(); i++) {
            Expression orderFlagExpr = orderFlagExprs.get(i);
            if (orderFlagExpr != null) {
                ResultSequence subres = orderFlagExpr.createResult(context, ordered);
                orderFlags[i][0] = subres.getBooleanValue();
            }
        }
        return new OrderByResult(context, ordered);
    }

    @Override
    public SequenceType getType() {
        return returnExpr.getType().intersectCardinality(binder.getType().getCardinality());
    }
    
    private class OrderByResult extends ResultSequence {

        private List<ValueTupleValue> tuples = new ArrayList<ValueTupleValue>();

        private int tupleIndex;
        private int[] stack;
        private int stackSize;
        private ResultSequence currentResult;
        private boolean ordered;
        
        private boolean finished;
        
        // How many leading order specs are based on index
        private final int indexedPrefix;

        private ResultSequence tupleSource;
        
        private final OrderKeyTracker index;
        
        private int keyCount;

        // Keep track of the tuple that triggered a new index page buffering.
        private ValueTupleValue currentTuple;
        
        public OrderByResult(QueryContext context, boolean ordered) {
            super(OrderByExpr.this.info, context);
            // Holds exclusive upper bounds of unsorted ranges; popNextTuple doubles it when full.
            stack = new int[32];
            this.ordered = ordered;
            this.index = new OrderKeyTracker();
            // Registered before the binder's result is created; its order width is read
            // afterwards.
            context.setOrderInstruction(this.index);
            tupleSource = binder.createResult(context, stable);
            keyCount = orderSpecs.size();
            // One more key slot carries the 1-based position used for stable ordering.
            if (stable)
                keyCount++;
            indexedPrefix = this.index.getOrderWidth();
            if (indexedPrefix != 0) {
                PrintStream debug = OrderByExpr.this.getSettings().getDebugOutput(1);
                if (debug != null)
                    debug.println(OrderByExpr.this.info+"Found an index to support the first "+indexedPrefix+" order specs");
            }
        }

        @Override
        public XQueryValue getNext() {
            // The first call fills currentResult lazily. The loop skips tuples whose return
            // expression yields nothing, and null is returned once finished.
            if (currentResult == null) {
                advance();
            }
            XQueryValue nextVal = null;
            while (!finished && (nextVal = currentResult.getNext()) == null) {
                advance();
            }
            return nextVal;
        }
        
        private boolean fillTuples() {
            // Tuples from the previous fill are still unread.
            if (tuples.size() > tupleIndex)
                return true; // nothing for us to do
            
            try {                      
                tupleIndex   = 0;
                tuples.clear();
                int pos = 0;
                // Otherwise currentTuple is the tuple that ended the previous page and is taken
                // first.
                if (currentTuple == null) {
                    currentTuple = (ValueTupleValue)tupleSource.getNext();
                    index.setChanged(false);
                }
                
                // Without an index collect all tuples; with an index stop when
                // the index reports a new page, but always take at least one tuple.
                while (currentTuple != null && 
                        (indexedPrefix == 0 || !index.isChanged() || pos == 0)) {
                    pos++;
                    XQueryValue[] orderKeys = new XQueryValue[keyCount];
                    PropertiesProvider[] vars;

                    vars = currentTuple.getBindings();
                    
                    QueryContext newContext = bindTuple(vars);
                    int i;
                    // Keys below indexedPrefix stay null, and compareTuples starts at
                    // indexedPrefix, so they are never read. After the loop i equals
                    // orderSpecs.size(), so the stable position lands in the last slot.
                    for (i=indexedPrefix; i < orderSpecs.size(); i++) {
                        // Materialize the order key; it must be a single value.
                        ResultSequence osRes = orderSpecs.get(i).createResult(newContext, false);
                        orderKeys[i] = osRes.getNext();
                        // An empty order spec leaves a null key, which sorts as empty. A second
                        // value raises XPTY0004.
                        if (osRes.getNext() != null)
                            throw new MinetraXQueryErrorException(OrderByExpr.this.info, "XPTY0004", "The orderspec #"+(i+1)+" returned more than one value");
                        
                    }
                    // append the position to the ordering array to make it stable.
                    if (stable)
                          orderKeys[i] = new IntegerValue(pos);

                    currentTuple.setOrderKeys(orderKeys);

                    tuples.add(currentTuple);

                    
                    currentTuple = (ValueTupleValue)tupleSource.getNext();
                }
                
                if (currentTuple != null)
                    // A tuple is pending for the next page, so reset the change flag
                    index.setChanged(false);
                // The whole buffer [0, pos) becomes the first pending range.
                stack[0]  = pos;
                stackSize = 1;
                // False when the source had no further tuples.
                return (pos > 0);
            }
            catch(ClassCastException cce) {
                // Raised when the source yields something other than a ValueTupleValue.
                throw new MinetraXQueryInternalException(OrderByExpr.this.info, "malformed order by expression");
            }
        }
        
        /**
         * Step the sort routine. Return null if there are no more tuples.
         * 
         * Incremental quick sort: only the part needed for the next tuple is sorted.
         */
        private ValueTupleValue popNextTuple() {
            int lineIndex;
            
            // Partitioning narrows the top range until at most one tuple remains before its bound,
            // and that tuple is in final position. With 5 tuples: stack [5], partition [0,4]
            // pushes 2, partition [0,1] pushes 1, then tuple 0 is returned.
            lineIndex = stack[stackSize - 1];
            while (lineIndex - tupleIndex > 1) {
                lineIndex = partition(tupleIndex, lineIndex - 1);
                if (stackSize == stack.length) {
                    int[] newstack = new int[stackSize * 2];
                    System.arraycopy(this.stack, 0, newstack, 0, stackSize);
                    this.stack = newstack;
                }
                stack[stackSize++] = lineIndex;
            }
            // An empty top range means the pivot at tupleIndex is already placed, so its bound is
            // popped and that tuple returned.
            if (lineIndex == tupleIndex) {
                stackSize--;
                if (stackSize == 0) {                
                    return null;
                }
            }
            return tuples.get(tupleIndex++);
        }
        
        private void advance() {            
            // The index delivers the full order, so tuples stream from the source without
            // buffering or sorting.
            if (indexedPrefix == keyCount) {
                ValueTupleValue val = (ValueTupleValue) tupleSource.getNext();
                if (val != null ) {
                    QueryContext newContext = bindTuple(val.getBindings());
                    currentResult = returnExpr.createResult(newContext, ordered);
                } else {
                    finished = true;
                }
            } else {
                boolean newItems = fillTuples();
                if (!newItems) {
                    finished = true;
                } else {
                    ValueTupleValue tuple = popNextTuple();
                    QueryContext newContext = bindTuple(tuple.getBindings());
                    currentResult = returnExpr.createResult(newContext, ordered);
                }
            }
        }

        private QueryContext bindTuple(PropertiesProvider[] bindings) {

            // A clone per tuple keeps one tuple's bindings from reaching another. bindings[i] goes
            // to binderVarAddrs[i].
            QueryContext newContext = context.cloneContext();
            for (int i=0; i<bindings.length; i++) {
                newContext.setVariable(binderVarAddrs[i],
                        bindings[i]);
            }
            return newContext;
        }
        
        /**
         * Get the properties of the order by.
         */
        @Override
        public int getProperties() {
            return 0; // no flags
        }
        
        /**
         * Partitions tuples[low..high] around a median-of-three pivot and
         * returns the index where the pivot ends up.
         */
        private int partition(int low, int high) {
            ValueTupleValue highElt, lowElt, midElt, pivotElt;
            
            lowElt = tuples.get(low);
            highElt = tuples.get(high);
            // With two elements, one compare orders them. high is returned, so the left range
            // keeps a single element.
            if (high - low == 1) {
                if (compareTuples(highElt, lowElt)) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
                return high;
            }

            // The unsigned shift keeps the midpoint correct even if high + low overflows int.
            int mid = (high + low) >>> 1;
            midElt = tuples.get(mid);
            // Median of three: low, mid and high are ordered, and the median becomes the pivot
            // held in pivotElt.
            boolean c1 = compareTuples(midElt, lowElt);
            if (compareTuples(highElt, midElt) == c1) {
                if (c1) {
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
                pivotElt = midElt;
            } else {
                boolean c2 = compareTuples(highElt, lowElt);
                if (c1) {
                    if (c2)
                        tuples.set(high, lowElt);
                    tuples.set(low, midElt);
                } else {
                    if (c2)
                        tuples.set(low, highElt);
                    tuples.set(high, midElt);
                }
                pivotElt = c1 == c2 ? highElt : lowElt;
            }

// The mid slot acts as a hole. Values move into the hole, and the pivot is written into the last
// hole.
loop1:
            while (++low != mid) {
                lowElt = tuples.get(low);
                if (!compareTuples(lowElt, pivotElt)) {
                    do {
                        if (--high == mid) {
                            tuples.set(high, lowElt);
                            break loop1;
                        }
                        highElt = tuples.get(high);
                    } while (compareTuples(pivotElt, highElt));
                    tuples.set(low, highElt);
                    tuples.set(high, lowElt);
                }
            }
            
            while (--high != low) {
                highElt = tuples.get(high);
                if (!compareTuples(pivotElt, highElt)) {
                    tuples.set(low, highElt);
                    do {
                        if (++low == high) {
                            tuples.set(low, pivotElt);
                            return low;
                        }
                        lowElt = tuples.get(low);
                    } while (compareTuples(lowElt, pivotElt));
                    tuples.set(high, lowElt);
                }
            }

            tuples.set(low, pivotElt);
            return low;
        }

        /**
         * Returns true if the current tuple should come before otherTuple
         * according to this order by clause
         * @param otherTuple the tuple to compare against
         */
        private boolean compareTuples(ValueTupleValue curTuple, ValueTupleValue otherTuple) {
            XQueryValue[] sortA = curTuple.getOrderKeys();
            XQueryValue[] sortB = otherTuple.getOrderKeys();

            for (int i = indexedPrefix, len = sortA.length; i < len; i++) {

                XQueryValue valueA = sortA[i];
                XQueryValue valueB = sortB[i];

                int cmp;
                 // Null keys and NaN numbers are both treated as empty and equal to each other.
                 // Flag [1] set to false places empties first.
                 if (valueA == null ||
                         (valueA.isNumber() && valueA.toNumericValue().isNaN())) {
                    if (valueB == null || 
                            (valueB.isNumber() && valueB.toNumericValue().isNaN()))
                        cmp = 0;
                    else
                        cmp = (orderFlags[i][1]) ? 1 : -1;
                } else if (valueB == null || 
                          (valueB.isNumber() && valueB.toNumericValue().isNaN())) {
                    cmp = (orderFlags[i][1]) ? -1 : 1;
                } else { 
                    cmp = valueA.compareWithCollator(valueB, null);
                }

                if (cmp != 0) {
                    // The ascending flag is applied after empty placement, so a descending order reverses that
                    // placement too.
                    return cmp > 0 != orderFlags[i][0];
                }
            }
            // Everything is equal.
            return false;
        }
        
    }

}
