/*
 * Compares two operands as single atomic values and yields a boolean. createResult returns an
 * iterator whose getValue atomizes each operand, allows at most one item per side, and returns
 * null if either side is empty. Otherwise it calls compareAtomic. That method casts values of two
 * particular kinds first, rejects incomparable types with XPTY0004 and handles NaN apart. It then
 * maps the stored operator code onto the collator comparison result.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

public class
ValueComparisonExpr extends BinaryExpression {
    private short operator;

    public
    ValueComparisonExpr(SourceInfo info, short operator, Expression leftOperand, Expression rightOperand) {
        super(info, leftOperand, rightOperand);
        this.operator = operator;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean expectOrdered) {
        return new ValueCompResult(context);
    }

    @Override
    public SequenceType getType() {
        return SequenceType.BOOLEAN;
    }

    /**
     * Operator codes 0 to 5 map to equal, not equal, less, greater, less-or-equal and
     * greater-or-equal on cmp; other codes throw an internal exception. Example: if
     * compareWithCollator returns a negative number, operators 1, 2 and 4 give true and 0, 3 and 5
     * give false.
     */
    public static boolean compareAtomic(short operator, XQueryValue v1, XQueryValue v2, Collator collator, SourceInfo info) {
        if(v1.getKind()==347 || v1.getKind()==351) // cast to string before a value comparison
            v1=CastExpression.castValue(v1, (short) 318, null, info);
        if(v2.getKind()==347 || v2.getKind()==351) // cast to string before a value comparison
            v2=CastExpression.castValue(v2, (short) 318, null, info);
        if(!v1.isComparableWith(operator, v2.getTypeCode())) throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator "+ComparisonExpr.operatorNames[operator]+" between "+v1.getXQueryTypeName()+" and "+v2.getXQueryTypeName()+" not allowed.");
        // If either side is a NaN number, only operator 1 gives true and any other code, valid or
        // not, gives false, so NaN never compares equal, even to itself.
        if((v1.isNumber() && v1.toNumericValue().isNaN()) || (v2.isNumber() && v2.toNumericValue().isNaN()))
            return operator==1;
        int cmp=v1.compareWithCollator(v2, collator);
        switch(operator) {
        case 0:
            return cmp==0;
        case 1:
            return cmp!=0;
        case 2:
            return cmp<0;
        case 3:
            return cmp>0;
        case 4:
            return cmp<=0;
        case 5:
            return cmp>=0;
        default:
            throw new MinetraXQueryInternalException(info, "Unexpected operator in value comparison: "+operator);
        }
    }

    private class
    ValueCompResult extends SingleValueIterator {
        private final Collator collator;

        private ResultSequence firstSeq, secondSeq;

        public ValueCompResult(QueryContext context) {
            super(ValueComparisonExpr.this.info, context);
            // The collator is looked up once, with a null name, when the iterator is built; it is
            // not looked up again on each getValue call.
            collator = CollationFactory.getCollatorByName(ValueComparisonExpr.this.info, (String)null, context);
        }

        @Override
        public XQueryValue getValue() {
            // The left side is evaluated first. An empty left sequence returns null before the
            // right operand's result is even created.
            firstSeq = leftOperand.createResult(context, false).atomize().assertType(ValueComparisonExpr.this.info, "first argument to value comparison is not a single atomic value", SequenceType.ITEM_OPTIONAL, false);
            XQueryValue v1 = firstSeq.getNext();
            if(v1 == null) {
                return null;
            }
            secondSeq = rightOperand.createResult(context, false).atomize().assertType(ValueComparisonExpr.this.info, "second argument to value comparison is not a single atomic value", SequenceType.ITEM_OPTIONAL, false);
            XQueryValue v2 = secondSeq.getNext();
            if(v2 == null) {
                return null;
            }
            return AtomicBooleanValue.valueOf(compareAtomic(operator, v1, v2, collator, ValueComparisonExpr.this.info));
        }

        /**
         * Declares that this result yields at most one boolean, matching getValue's
         * null-or-boolean return.
         */
        @Override
        public boolean mustBeOptionalBoolean() { return true; }
    }

}
