package minetra.engine;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Folds operators whose operands are literals into a literal: integer and decimal arithmetic,
 * numeric comparisons, 'and'/'or' with constant operands, conditionals and where clauses with a
 * constant condition, and fn:concat of string literals. Nothing is folded where evaluation could
 * raise an error (division by zero) or would depend on the dynamic context (string comparisons
 * use the default collation) or on type promotion (doubles; 'div' of integers gives a decimal of
 * implementation-defined precision).
 */
public final class ConstantFolder
{
    private static final String FN_NAMESPACE = "http://www.w3.org/2005/xpath-functions";

    private ConstantFolder()
    {
        // This class contains only static methods.
    }

    /**
     * Rewrites the tree bottom-up, so folded operands fold their operators in turn.
     *
     * @return the node that takes the place of the given one
     */
    public static QueryTreeNode rewrite(QueryTreeNode t)
    {
        // Each child is replaced by its rewritten node, which may be a new literal, before this
        // node is inspected.
        for (int i = 0; i < t.getChildCount(); ++i)
        {
            t.setChild(i, rewrite(t.getChild(i)));
        }
        Boolean cond;
        switch (t.getType())
        {
        case 11:
            // unary minus
            if (t.getChildCount() == 1 && isNumber(t.getChild(0)))
                return number(t, number(t.getChild(0)).negate(), t.getChild(0).getType() == 198);
            break;
        case 12:
            // unary plus
            if (t.getChildCount() == 1 && isNumber(t.getChild(0)))
                return t.getChild(0);
            break;
        case 119:
        case 120:
        case 121:
        case 123:
        case 124:
            // This can still return t unchanged, for idiv or mod of decimals or by zero.
            if (t.getChildCount() == 2 && isNumber(t.getChild(0)) && isNumber(t.getChild(1)))
                return arithmetic(t);
            break;
        case 36: case 104: case 105: case 106: case 107: case 108:
        case 109: case 110: case 111: case 112: case 113: case 114:
            // general and value comparisons
            if (t.getChildCount() == 2 && isNumber(t.getChild(0)) && isNumber(t.getChild(1)))
                return bool(t, compare(t.getType(), number(t.getChild(0)).compareTo(number(t.getChild(1)))));
            break;
        case 102:
        case 103:
        {
            // 'and' is false as soon as one operand is, 'or' true as soon as one operand is.
            boolean isAnd = t.getType() == 103;
            boolean allConstant = true;
            for (QueryTreeNode operand : t)
            {
                Boolean value = effectiveBooleanValue(operand);
                // An unknown operand does not stop the scan, so "$x and false()" still folds to
                // false.
                if (value == null)
                    allConstant = false;
                else if (value != isAnd)
                    return bool(t, !isAnd);
            }
            // A childless node is never folded.
            if (allConstant && t.getChildCount() > 0)
                return bool(t, isAnd);
            break;
        }
        case 99:
            // if (cond) then child 1 else child 2
            cond = effectiveBooleanValue(t.getChild(0));
            if (cond != null && t.getChildCount() == 3)
                return t.getChild(cond ? 1 : 2);
            break;
        case 75:
            // A where clause that always holds is left out; one that never holds stays, as the
            // clause chain must keep its shape.
            cond = effectiveBooleanValue(t.getChild(0));
            if (cond != null && cond && t.getChildCount() == 2)
                return t.getChild(1);
            break;
        case 201:
            // Folding needs at least two arguments and only string literals.
            if (t.qName != null && t.qName.equals(FN_NAMESPACE, "concat") && t.getChildCount() >= 2)
                return concat(t);
            break;
        }
        return t;
    }

    private static boolean isNumber(QueryTreeNode t)
    {
        return t.getType() == 198 || t.getType() == 199;
    }

    private static BigDecimal number(QueryTreeNode t)
    {
        return new BigDecimal(t.getText());
    }

    private static QueryTreeNode arithmetic(QueryTreeNode t)
    {
        QueryTreeNode left = t.getChild(0), right = t.getChild(1);
        // The result is an integer only when both operands are: 1 + 2.5 gives the decimal 3.5.
        boolean integers = left.getType() == 198 && right.getType() == 198;
        BigDecimal a = number(left), b = number(right);
        switch (t.getType())
        {
        case 119:
            return number(t, a.add(b), integers);
        case 120:
            return number(t, a.subtract(b), integers);
        case 121:
            return number(t, a.multiply(b), integers);
        default:
            // idiv and mod of integers, both truncating towards zero like BigInteger; division by
            // zero is a dynamic error and stays for run time.
            if (!integers || b.signum() == 0)
                return t;
            BigInteger x = a.toBigInteger(), y = b.toBigInteger();
            // For example, -7 idiv 2 gives -3 and -7 mod 2 gives -1, because the remainder takes
            // the dividend's sign.
            return number(t, new BigDecimal(t.getType() == 123 ? x.divide(y) : x.remainder(y)), true);
        }
    }

    private static boolean compare(int op, int c)
    {
        // = eq, != ne, < lt, <= le, > gt, >= ge
        switch (op)
        {
        case 36: case 109:
            return c == 0;
        case 104: case 110:
            return c != 0;
        case 105: case 111:
            return c < 0;
        case 106: case 112:
            return c <= 0;
        case 107: case 113:
            return c > 0;
        default:
            // This also covers 108 and 114.
            return c >= 0;
        }
    }

    /**
     * The effective boolean value of a literal, the empty sequence or fn:true()/fn:false(), or
     * null when it isn't known before evaluation.
     */
    private static Boolean effectiveBooleanValue(QueryTreeNode t)
    {
        if (t == null) return null;
        switch (t.getType())
        {
        case 4:
            return Boolean.FALSE;
        case 37:
            return t.getText().length() > 0;
        case 198:
        case 199:
            // Zero at any scale, such as "0.0", gives false.
            return number(t).signum() != 0;
        case 200:
            return Double.parseDouble(t.getText()) != 0;
        case 201:
            // Only a childless literal call qualifies, and any local name other than "true" counts
            // as false.
            if (t.getChildCount() == 0 && t.qName != null && t.isLiteral())
                return t.qName.getLocalPart().equals("true");
            return null;
        default:
            return null;
        }
    }

    private static QueryTreeNode concat(QueryTreeNode t)
    {
        StringBuilder text = new StringBuilder();
        for (QueryTreeNode arg : t)
        {
            if (arg.getType() != 37)
                return t;
            text.append(arg.getText());
        }
        return literal(t, 37, text.toString());
    }

    private static QueryTreeNode number(QueryTreeNode source, BigDecimal value, boolean integer)
    {
        // toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000".
        return integer ? literal(source, 198, value.toBigInteger().toString()) : literal(source, 199, value.toPlainString());
    }

    private static QueryTreeNode bool(QueryTreeNode source, boolean value)
    {
        String name = value ? "true" : "false";
        QueryTreeNode result = literal(source, 201, name);
        // A folded boolean becomes a zero-arity fn:true or fn:false call, the form
        // effectiveBooleanValue recognises, so enclosing operators can fold it in turn.
        result.qName = XQueryNamespaceContext.fnName(name);
        result.arity = 0;
        return result;
    }

    /**
     * A childless node of the given type at the source's position and in its namespace scope.
     */
    private static QueryTreeNode literal(QueryTreeNode source, int type, String text)
    {
        QueryTreeNode result = new QueryTreeNode(source, type, text);
        result.scope = source.scope;
        return result;
    }
}
