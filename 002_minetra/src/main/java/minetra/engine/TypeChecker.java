package minetra.engine;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.HashSet;
import java.util.Set;

/**
 * Raises the static errors that the query tree alone makes certain and that neither the parser
 * nor the expression classes raise: names declared twice, atomic types in sequence types that the
 * XML Schema namespace doesn't define, and operators applied to literals of types they don't
 * accept (which would certainly fail with a type error when evaluated).
 */
public final class TypeChecker
{
    private static final String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

    private TypeChecker()
    {
        // This class contains only static methods.
    }

    /**
     * Checks the tree below the given node.
     */
    public static void check(QueryTreeNode ast)
    {
        // At most one error is raised for this node itself. Its children are checked afterwards by
        // the loop below, so an error on an outer node is found before any error inside it.
        switch (ast.getType())
        {
        case 5:
            // Global variable declarations of the module.
            checkDistinctNames(ast, 62, "XQST0049", "variable $");
            break;
        case 27:
            // Attributes of a direct element constructor.
            checkDistinctNames(ast, 191, "XQST0040", "attribute ");
            break;
        case 93:
            // For 93 the sequence type is the first child, and for 129 and 130 it is the second.
            checkAtomicType(ast.getChildAt(0));
            break;
        case 129:
        case 130:
            checkAtomicType(ast.getChildAt(1));
            break;
        case 11:
        case 12:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
            // Occurrence indicators share the + and * types but have no operands. An operand that
            // may be empty makes the result empty instead, so both operands must be literals.
            for (QueryTreeNode operand : ast)
            {
                // A node with one child raises when that child is a string literal (37). A node
                // with two children raises only when both are literals and one of them is a
                // string. For example "a" * 2 raises, while "a" * $x does not.
                if (operand.getType() == 37 && (ast.getChildCount() == 1 || isLiteral(ast.getChildAt(0)) && isLiteral(ast.getChildAt(1))))
                    throw new MinetraXQueryTypeException(XQueryParserBase.createInfo(null, ast), "XPTY0004",
                            "Arithmetic operator '" + TokenNames.getTokenNames()[ast.getType()] + "' is not defined for xs:string operands");
            }
            break;
        case 36:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
            // The string literal may be on either side. For example "1" = 1 raises, while "1" =
            // "1" and 1 = 1 do not.
            if (ast.getChildCount() == 2 && isStringNumberPair(ast.getChildAt(0), ast.getChildAt(1)))
                throw new MinetraXQueryTypeException(XQueryParserBase.createInfo(null, ast), "XPTY0004",
                        "Cannot compare an xs:string with a numeric value");
            break;
        }
        // Every node of the tree is visited, so the recursion is as deep as the tree.
        for (QueryTreeNode child : ast)
        {
            check(child);
        }
    }

    private static void checkDistinctNames(QueryTreeNode parent, int type, String code, String what)
    {
        // The first repeated name raises, reported at its second occurrence.
        Set<ExpandedQName> names = new HashSet<ExpandedQName>();
        for (QueryTreeNode child : parent)
        {
            // Children of other types and children without a name are skipped.
            if (child.getType() == type && child.qName != null && !names.add(child.qName))
                throw new MinetraXQueryParseException(XQueryParserBase.createInfo(null, child), code, what + child.qName
                        + " is declared more than once");
        }
    }

    /**
     * An item type given by name (35) must be an atomic type; in the XML Schema namespace only the
     * built-in atomic types exist, since no schema can add types there.
     */
    private static void checkAtomicType(QueryTreeNode item)
    {
        // Anything other than a named type in the XML Schema namespace passes without a check.
        if (item == null || item.getType() != 35 || item.qName == null || !XS_NAMESPACE.equals(item.qName.getURI()))
            return;
        // A code of 0 from the lookup is reported as an unknown type.
        short code = AbstractAtomicValue.lookupTypeCode(item.qName);
        // 349 to 351 are xs:anySimpleType, xs:anyType and xs:untyped, which are not atomic.
        if (code == 0 || (code >= 349 && code <= 351))
            throw new MinetraXQueryParseException(XQueryParserBase.createInfo(null, item), "XPST0051", item.qName
                    + " is not a known atomic type");
    }

    private static boolean isStringNumberPair(QueryTreeNode left, QueryTreeNode right)
    {
        return (left.getType() == 37 && isNumber(right)) || (right.getType() == 37 && isNumber(left));
    }

    private static boolean isLiteral(QueryTreeNode ast)
    {
        return ast.getType() == 37 || isNumber(ast);
    }

    private static boolean isNumber(QueryTreeNode ast)
    {
        // Node types 198 through 200 are all treated as numeric literals.
        return ast.getType() >= 198 && ast.getType() <= 200;
    }
}
