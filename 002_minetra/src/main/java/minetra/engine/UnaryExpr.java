/*
 * Evaluates a unary plus or minus on the single value produced by its operand.
 */
package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryTypeException;

public class UnaryExpr extends UnaryExpression {

    /**
     * Zero selects the non-negating form.
     */
    private int opKind;

    @Override
    public SequenceType getType() {
        return SequenceType.ofAtomicType((short) 450);
    }

    public UnaryExpr(SourceInfo stringLiteral, int negOrPos, Expression expr1) {
        super(stringLiteral, expr1);
        opKind = negOrPos;
    }

    public XQueryValue evaluate(QueryContext context, boolean ordered) {
        XQueryValue v = operand.createResult(context, true).getValue();
        XQueryValue result = null;

        // An empty operand gives a null value instead of an error.
        if (v == null) {
            return null;
        }

        short type = v.getTypeCode();

        // Type code 318 is rejected with XPTY0004 before any arithmetic.
        if (v.getTypeCode() == 318) {
            throw new MinetraXQueryTypeException(null, "XPTY0004", "No unary operator is available for xs:string.");
        }

        // Operator kind 0 returns the operand as a number, unnegated; every other kind negates.
        if (opKind == 0) {
            result = v.toNumericValue();
        } else if (type == 303) {
            result = new DoubleAtomicValue(-v.asDouble());
        } else if (type == 302) {
            result = new FloatValue(-v.asFloat());
        } else if (type == 304) {
            result = new DecimalValue(v.asDecimal().negate());
        } else if (type == 305) {
            // The value's own type code is passed to the new IntegerValue, so the result keeps it
            // rather than a generic integer code.
            short actualType = v.getNodeType();
            result = new IntegerValue(v.asInteger().negate(), actualType);
        } else {
            // the value must be casted to xs:double
            result = new DoubleAtomicValue(-v.asDouble());
        }
        return result;
    }

    @Override
    public ResultSequence createResult(QueryContext context, boolean ordered) {
        // A null from evaluate becomes a constant result holding null.
        return new ConstantValueResult(info, evaluate(context, ordered));
    }
}
