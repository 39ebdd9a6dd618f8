/*
 * Evaluates a general comparison to a single boolean. createResult returns a ComparisonResult
 * whose getBooleanValue atomizes the left operand and, for each left atom, evaluates and atomizes
 * the right operand again, returning true at the first pair that compareValues accepts.
 * compareValues first casts the two atoms toward a common kind, then checks that they are
 * comparable, throwing XPTY0004 if not. It then maps the sign of a collator-aware comparison onto
 * one of six operators. The collator is looked up once per result and reused for every pair.
 */
package minetra.engine;

import com.ibm.icu.text.Collator;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * This class implements the general comparison: true if any pair of atomized operand values satisfies the operator.
 */
public class ComparisonExpr extends BinaryExpression
{
    /**
     * Indexed by the operator code 0 to 5 in the same order as the switch in compareValues, which
     * uses it to name the operator in the XPTY0004 message.
     */
    public static final String operatorNames[] = { "= / eq", "!= / ne", "< / lt", "> / gt", "<= / le", ">= / ge" };

    /**
     * Operator code used as an index into operatorNames; a value outside 0 to 5 reaches the switch
     * default and raises an internal exception.
     */
    private short operator;
    /**
     * Passed unchanged to every CastExpression.castValue call made while comparing.
     */
    private final XQueryNamespaceContext.Scope scope;

    public ComparisonExpr(SourceInfo info, short operator, Expression left, Expression right, XQueryNamespaceContext.Scope scope)
    {
        super(info, left, right);
        this.operator = operator;
        this.scope = scope;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered)
    {
        // A new result is built per evaluation; the ordered flag is not used, since only whether
        // some pair matches matters.
        return new ComparisonResult(context);
    }

    @Override
    public SequenceType getType()
    {
        return SequenceType.BOOLEAN;
    }

    /** Compares two atomic values with the given operator */
    public static boolean compareValues(short operator, XQueryValue v1, XQueryValue v2, Collator collator, XQueryNamespaceContext.Scope scope, SourceInfo info)
    {
        // Values of kind 347 or 351 are cast first: both to 318 if both are of such a kind,
        // otherwise to 303 when the other operand is a number, else to the other operand's kind
        if(v1.getKind() == 347 || v1.getKind() == 351)
        {
            if(v2.getKind() == 347 || v2.getKind() == 351)
            {
                // When both atoms are of kind 347 or 351, both are cast to kind 318 so that they
                // compare as the same kind.
                v1 = CastExpression.castValue(v1, (short) 318, scope, info);
                v2 = CastExpression.castValue(v2, (short) 318, scope, info);
            }
            else if(v2.isNumber())
            {
                // For example, a kind 347 value compared with a number is cast to kind 303 before
                // comparing.
                v1 = CastExpression.castValue(v1, (short) 303, scope, info);
            }
            else
            {
                // Otherwise v1 takes the other operand's kind; for example, if v2 has kind K and
                // is not a number, v1 is cast to K.
                v1 = CastExpression.castValue(v1, v2.getKind(), scope, info);
            }
        }
        else if(v2.getKind() == 347 || v2.getKind() == 351)
        {
            if(v1.isNumber())
            {
                v2 = CastExpression.castValue(v2, (short) 303, scope, info);
            }
            else
            {
                v2 = CastExpression.castValue(v2, v1.getKind(), scope, info);
            }
        }

        // The check runs after casting, so the type names in the error message are those of the
        // cast values.
        if(!v1.isComparableWith(operator, v2.getTypeCode()))
        {
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Comparison with operator "
                    + operatorNames[operator] + " between " + v1.getXQueryTypeName() + " and " + v2.getXQueryTypeName() + " not allowed.");
        }

        // Only the sign of cmp matters: with operator 4 (le) and cmp = -1 the result is true, and
        // with operator 3 (gt) the same cmp gives false.
        int cmp = v1.compareWithCollator(v2, collator);
        switch(operator)
        {
        case 0:
            return cmp == 0;
        case 1:
            return cmp != 0;
        case 2:
            return cmp < 0;
        case 3:
            return cmp > 0;
        case 4:
            return cmp <= 0;
        case 5:
            return cmp >= 0;
        default:
            throw new MinetraXQueryInternalException(info, "unexpected comparison operator");
        }
    }

    private class ComparisonResult extends ResultBase
    {
        private final Collator collator;

        public ComparisonResult(QueryContext context)
        {
            super(ComparisonExpr.this.info, context);
            // The collator is resolved once with a null name and shared by all pairs compared by
            // this result.
            collator = CollationFactory.getCollatorByName(ComparisonExpr.this.info, (String) null, context);
        }

        /** Compares 2 atoms with the operator of this expression */
        private boolean compareAtoms(XQueryValue v1, XQueryValue v2)
        {
            return compareValues(operator, v1, v2, collator, scope, ComparisonExpr.this.info);
        }

        @Override
        public boolean getBooleanValue()
        {
            ResultSequence lseq = leftOperand.createResult(context, false);

            // Both operands must be atoms now so atomize.
            lseq = lseq.atomize();

            XQueryValue v1;
            // Stops at the first matching pair; an empty left sequence yields false.
            while((v1 = lseq.getNext()) != null)
            {
                if(compareWithRight(v1))
                    return true;
            }
            // Result not true for any v1/v2 pair. 
            return false;
        }

        private boolean compareWithRight(XQueryValue v1)
        {
            // The right operand is evaluated again for every left atom, so the work grows with
            // left atoms times right evaluations; an empty right sequence makes every call return
            // false.
            ResultSequence rseq = rightOperand.createResult(context, false);
            rseq = rseq.atomize();

            XQueryValue v2;
            while((v2 = rseq.getNext()) != null)
            {
                if(compareAtoms(v1, v2))
                    return true;
            }
            return false;
        }
    }
}
