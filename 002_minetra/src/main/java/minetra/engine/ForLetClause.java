/*
 * Evaluates an XQuery for or let clause, with the left operand giving the input and the right
 * operand the body. For-style results (clause types 0 and 2) read the input one item at a time,
 * bind the item and its 1-based position into a context, and drain a fresh body result before
 * moving to the next item. A let result (type 1) binds the whole left operand once as a buffered,
 * type-checked sequence and evaluates the body once. Type 2 also enforces the rule that path
 * results are all nodes or all atomic values, and it is wrapped in a NodeSetResult when its first
 * item is a node.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

public class ForLetClause extends BinaryExpression
{   
    private int varSlot;
    private int positionalSlot;
    private short clauseType;
    private final SequenceType type;

    @Override
    public SequenceType getType()
    {
        // The body type is widened by the input's cardinality: an input that may be empty makes
        // the result possibly empty, and an input that may hold many items makes the result
        // possibly multiple, because the body runs once per input item.
        SequenceType retType = rightOperand.getType();
        SequenceType inExpType = leftOperand.getType();
        if (inExpType.allowsEmpty()) {
            retType = retType.withPossiblyEmpty(true);
        }
        if (inExpType.allowsMany()) {
            retType = retType.withPossiblyMultiple(true);
        }
        return retType;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        switch (clauseType) {
        case 0: {
            return new ForResult(context, ordered, false);
        }
        case 1: {
            return new LetResult(context, ordered);
        }
        case 2: {
            ForResult res = new ForResult(context, ordered, true);
            // peekFirst pulls one body item early and keeps it pending, so the item is not lost
            // when the NodeSetResult reads this sequence.
            XQueryValue firstVal = res.peekFirst();
            if (firstVal != null && firstVal.isNode()) {
                return new NodeSetResult(info, context, ordered, res);
            }
            return res;
        }    
        default: 
            throw new MinetraXQueryInternalException(info, "Unexpected for clause type "+clauseType);
        }
    }
    
    public ForLetClause(SourceInfo info, short clauseType, int varSlot, int positionalSlot, Expression inputExpr, Expression returnExpr, SequenceType type) {
        super(info,inputExpr, returnExpr);
        this.varSlot = varSlot;
        this.positionalSlot = positionalSlot;
        this.clauseType = clauseType;
        this.type = type;
    }

    private class ForResult extends ResultSequence
    {
        private boolean ordered;
        private boolean empty;
        private boolean pathStep;
        private boolean sawNode;
        private ResultSequence inputIter;
        private ResultSequence bodyIter;
        private ValueWrapper boundItem;
        private PositionVar positionValue;
        private long position;
        private XQueryValue pending2;
        
        public ForResult(QueryContext context, boolean ordered, boolean pathStep) {
            super(ForLetClause.this.info, context);
            this.pathStep = pathStep;
            this.ordered = ordered;
            if (positionalSlot >= 0) {
                // If there's a positional variable, then we need to process the input in order
                inputIter = leftOperand.createResult(context, true);
            } else {
                // Otherwise, we only need to process the items in original order if the output order is required
                inputIter = leftOperand.createResult(context, ordered);
            }
            // The declared type describes one bound item, but the assertion runs over the whole
            // input sequence. For that reason a single-item type is widened to allow several
            // items, unless its cardinality code is already 4.
            if (type != null) {
                SequenceType effType;
                if (!type.allowsMany() && type.getCardinality()!=4) {
                    effType = type.withPossiblyMultiple(true);
                }
                else {
                    effType = type;
                }
                inputIter = inputIter.assertType(ForLetClause.this.info,"type assertion in for expression",effType,false);
            }
            // The first input item is fetched and bound here, so getNext can start draining the
            // body at once. If the input is empty, every later call returns null.
            XQueryValue v1 = inputIter.getNext();
            empty = v1==null;
            if (empty) {
                return;
            }
            position = 1;
            bindItem(v1);
        }
        
        @Override
        public XQueryValue getNext()
        {
            if (empty) {
                return null;
            }
            // An item produced by peekFirst is returned before any new body item is pulled.
            if (pending2 != null) {
                XQueryValue v2 = pending2;
                pending2 = null;
                return v2;
            }
            // When the current body is exhausted, the next input item is bound with its position
            // incremented and the loop retries. For example, with inputs (a, b) and a body
            // yielding two items each, the output is a1, a2, b1, b2.
            while (true) {
                XQueryValue v2 = bodyIter.getNext();
                if (v2 == null) {
                    XQueryValue v1 = inputIter.getNext();
                    if (v1==null) {
                        empty = true;
                        return null;
                    }
                    position++;
                    bindItem(v1);
                    continue;
                }
                // In path-step mode, once a node has been returned, any later non-node item raises
                // XPTY0018.
                if (sawNode) {
                    if (pathStep && !v2.isNode()) {
                        throw new MinetraXQueryTypeException(getInfo(), 
                            "XPTY0018", "The result of the last step in a path expression contains both nodes and atomic values");
                    }
                }
                else {
                    sawNode |= v2.isNode();
                }
                return v2;
            }
        }
        
        private void bindItem(XQueryValue v1) {
            // create new context; we will modify the input and position so generate a copy to be safe
            QueryContext pContext;
            // A negative slot means that variable is absent. With neither variable present, the
            // caller's context is reused. Otherwise a clone is taken so that setting variables
            // does not alter the caller's context.
            if (varSlot<0 && positionalSlot<0) {
                pContext = context;
            } 
            else {
                pContext = context.cloneContext();
            }
            if (varSlot >= 0) {
                boundItem = new ValueWrapper(v1);
                pContext.setVariable(varSlot, boundItem);
            }
            if (positionalSlot >= 0) {
                positionValue = new PositionVar(position);
                pContext.setVariable(positionalSlot, positionValue);
            }
            bodyIter = rightOperand.createResult(pContext, ordered);
        }
        
        // When evaluating a path $i/e2, we need to check whether the resulting value items are all nodes or all non-nodes
        // The peekFirst method enables us to create a NodeSetResult without generating the whole result set
        public XQueryValue peekFirst()
        {
            // This calls getNext only on the first call. It sets empty when the body produces
            // nothing at all.
            if (pending2 == null) {
                pending2 = getNext();
                empty = pending2==null;
            }
            return pending2;
        }
                
        @Override
        public int getProperties()
        {
            if (empty) {
                return 15;
            }
            else {
                return 0;
            }
        }

        @Override
        public boolean lastValueWasUnassigned()
        {
            // Once iteration has ended this reports true. Otherwise it asks the body result for
            // the current binding.
            return empty || bodyIter.lastValueWasUnassigned();
        }

    }
    
    private class LetResult extends ResultSequence
    {
        private final ResultSequence bodyIter;
        
        public LetResult(QueryContext context, boolean ordered) {
            super(ForLetClause.this.info, context);
            // The left operand is checked against the declared type and bound a single time, in a
            // cloned context. The body result is then created once, and no per-item loop is
            // needed.
            LazyBufferedSequence binding = new LazyBufferedSequence(
                leftOperand, context, ordered, 
                type, ForLetClause.this.info, "type declaration in let expression", new Object[0], false);
            QueryContext newContext = context.cloneContext();
            newContext.setVariable(varSlot, binding);
            bodyIter = rightOperand.createResult(newContext,ordered);
        }
        
        @Override
        public XQueryValue getNext()
        {
            XQueryValue value = bodyIter.getNext();
            return value;
        }
        
        @Override
        public int getProperties()
        {
            return bodyIter.getProperties();
        }

        @Override
        public boolean lastValueWasUnassigned()
        {
            return bodyIter.lastValueWasUnassigned();
        }

    }

}
