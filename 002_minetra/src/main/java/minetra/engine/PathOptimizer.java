package minetra.engine;

import java.io.PrintStream;
import java.util.List;

/**
 * Optimization class that removes path steps the query tree makes redundant: a
 * descendant-or-self::node() step followed by a child, descendant or descendant-or-self step (the
 * two halves of '//') becomes one descendant (or descendant-or-self) step, and a self::node() or
 * '.' step after a step that already yields nodes in document order is dropped.
 */
public final class PathOptimizer
{
    /**
     * Used only to prefix debug log lines.
     */
    private final String fileName;

    private PathOptimizer(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Optimize the path steps of the given query tree in place.
     *
     * @param fileName the file name to include in the log
     * @param root the root of the query tree
     * @return the root of the query tree
     */
    public static QueryTreeNode optimize(String fileName, QueryTreeNode root)
    {
        // A null tree is returned as is, and nothing is logged.
        if (root == null) return null;
        return new PathOptimizer(fileName).rewrite(root);
    }

    /**
     * Rewrites the tree bottom-up, so the steps of a path are simplified before the path itself.
     * Returns the node that takes the place of the given one.
     */
    private QueryTreeNode rewrite(QueryTreeNode ast)
    {
        // Each child is replaced by the result of its rewrite, because a rewritten path can return
        // its left-hand side instead of itself.
        for (int i = 0; i < ast.getChildCount(); ++i)
        {
            ast.setChild(i, rewrite(ast.getChildAt(i)));
        }
        // Only type 7 nodes are rewritten. Every other node keeps its shape once its children are
        // done.
        if (ast.getType() != 7) return ast;

        // A path node binds its context variable (xqType) for the step in child 1.
        QueryTreeNode lhs = ast.getChildAt(0), rhs = ast.getChildAt(1);
        // The step may be dropped only when lhs already yields nodes. lhs then takes this node's
        // place, so this node's context variable is no longer bound.
        if (isSelfStep(rhs, ast.xqType) && yieldsNodes(lhs, true))
        {
            logRewrite(ast, "Removed redundant self::node() step.");
            return lhs;
        }
        // The join needs an accepted axis on rhs and an lhs that is itself a type 7 path ending in
        // descendant-or-self::node() on its own context variable.
        QueryTreeNode axis = stepAxis(rhs, ast.xqType);
        if (axis != null && lhs.getType() == 7 && isDescendantOrSelfStep(lhs.getChildAt(1), lhs.xqType))
        {
            // lhs/descendant-or-self::node()/child::x is lhs/descendant::x; the inner path and its
            // context variable go away.
            ast.setChild(0, lhs.getChildAt(0));
            // Only axis type 144 is changed, to 145; the other two types stepAxis accepts stay.
            // The axis is changed in place, so it still reads ast.xqType.
            if (axis.getType() == 144) axis.setType(145);
            logRewrite(ast, "Joined descendant-or-self::node() step with the following step.");
        }
        return ast;
    }

    private static boolean isContext(QueryTreeNode ast, VariableBinding contextVar)
    {
        // Compares the binding by identity, so a context node bound by another path does not
        // count.
        return ast != null && ast.getType() == 159 && ast.xqType == contextVar;
    }

    /**
     * A '.' or self::node() step on the path's context variable.
     */
    private static boolean isSelfStep(QueryTreeNode step, VariableBinding contextVar)
    {
        if (isContext(step, contextVar)) return true;
        // A self step is a type 158 node with a single type 143 child whose first child is the
        // context variable.
        return step.getType() == 158 && step.getChildCount() == 1 && step.getChildAt(0).getType() == 143
                && isContext(step.getChildAt(0).getChildAt(0), contextVar);
    }

    private static boolean isDescendantOrSelfStep(QueryTreeNode step, VariableBinding contextVar)
    {
        return step.getType() == 158 && step.getChildCount() == 1 && step.getChildAt(0).getType() == 146
                && isContext(step.getChildAt(0).getChildAt(0), contextVar);
    }

    /**
     * Returns the child, descendant or descendant-or-self axis node of a node test on the context
     * variable, or null. Predicates on the step are allowed only if they don't depend on the
     * position, as descendant::x[1] differs from descendant-or-self::node()/child::x[1].
     */
    private static QueryTreeNode stepAxis(QueryTreeNode step, VariableBinding contextVar)
    {
        // Predicate wrappers (type 8) are peeled off one by one. Any positional predicate rejects
        // the whole step.
        while (step.getType() == 8)
        {
            if (isPositional(step)) return null;
            step = step.getChildAt(0);
        }
        if (!isNodeTest(step.getType())) return null;
        QueryTreeNode axis = step.getChildAt(0);
        // Only axis types 144 to 146 are accepted, and a node test without an axis child is
        // rejected.
        if (axis == null || axis.getType() < 144 || axis.getType() > 146) return null;
        return isContext(axis.getChildAt(0), contextVar) ? axis : null;
    }

    private static boolean isNodeTest(int type)
    {
        // Node tests are type 35, types 155 to 158 and types 208 to 210.
        return type == 35 || (type >= 155 && type <= 158) || (type >= 208 && type <= 210);
    }

    /**
     * True when a step (or a path ending in one) certainly yields nodes in document order. A bare
     * step counts only on a forward axis; a path orders its result itself.
     */
    private static boolean yieldsNodes(QueryTreeNode ast, boolean forwardOnly)
    {
        // forwardOnly limits only bare steps. The last step of a type 7 path is checked with it
        // off.
        switch (ast.getType())
        {
        case 7:
            return yieldsNodes(ast.getChildAt(1), false);
        // A predicate keeps the result kind of the step it filters.
        case 8:
            return yieldsNodes(ast.getChildAt(0), forwardOnly);
        case 28:
            return true;
        default:
            if (isNodeTest(ast.getType()))
            {
                // A node test is judged by its axis child. One without a child yields false.
                ast = ast.getChildAt(0);
                if (ast == null) return false;
            }
            int axis = ast.getType();
            // Axis types 142 to 153 count. With forwardOnly, only 142 to 146, 150 and 151 remain.
            return axis >= 142 && axis <= 153 && (!forwardOnly || axis <= 146 || axis == 150 || axis == 151);
        }
    }

    /**
     * A predicate is positional unless its condition is certainly boolean or a node sequence and
     * reads neither the position nor the size of the predicate.
     */
    private static boolean isPositional(QueryTreeNode predicate)
    {
        QueryTreeNode cond = predicate.getChildAt(1);
        List<VariableBinding> vars = predicate.getBinderVars();
        // With no binder variables, or with a condition that is neither certainly boolean nor a
        // node sequence, the predicate is treated as positional.
        if (vars == null || !(isBoolean(cond) || yieldsNodes(cond, false))) return true;
        // The binder variable at index 0 is not checked. Any later one that the condition uses
        // makes the predicate positional.
        for (int i = 1; i < vars.size(); ++i)
        {
            if (FlworRewriter.referencesVariable(cond, vars.get(i))) return true;
        }
        return false;
    }

    private static boolean isBoolean(QueryTreeNode ast)
    {
        int type = ast.getType();
        if (type == 36 || (type >= 102 && type <= 117) || type == 85 || type == 86 || type == 129 || type == 131) return true;
        // A function call (type 201) counts only in the standard functions namespace, and only for
        // the six names below.
        if (type != 201 || ast.qName == null || !"http://www.w3.org/2005/xpath-functions".equals(ast.qName.getURI())) return false;
        String name = ast.qName.getLocalPart();
        return name.equals("not") || name.equals("exists") || name.equals("empty") || name.equals("boolean")
                || name.equals("true") || name.equals("false");
    }

    private void logRewrite(QueryTreeNode ast, String message)
    {
        // Nothing is logged unless the node has settings and debug output 1 is set.
        QueryDebugSettings.Setting settings = ast.getSettings();
        PrintStream log = settings == null ? null : settings.getDebugOutput(1);
        if (log != null)
            log.println(XQueryParserBase.createInfo(fileName, ast) + message);
    }
}
