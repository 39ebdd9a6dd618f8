package minetra.engine;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.CommonToken;

/**
 * Optimization class to rewrite queries that group specific items into a group by clause.
 */
public final class GroupByOptimizer
{
    private final String fileName;
    private PrintStream log;

    // The top ast node currently processed:
    private QueryTreeNode forAst;

    // Mapping between the variable to the variable holding the actual document node
    private Map<VariableBinding, QueryTreeNode> groupedPaths;

    private GroupByOptimizer(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Optimize the given queries
     *
     * @param filename the file name to include in the log
     * @param root the root of the query tree
     * @return the root of the query tree
     */
    public static QueryTreeNode optimize(String filename, QueryTreeNode root)
    {
        GroupByOptimizer optimizer = new GroupByOptimizer(filename);
        return optimizer.rewrite(root);
    }

    private static boolean isGroupByCandidate(QueryTreeNode ast)
    {
        // A candidate is node type 70 whose first child is type 19, the shape of a loop over a
        // distinct-values style call.
        return ast.getType() == 70 && ast.getChildAt(0).getType() == 19;
    }

    private QueryTreeNode rewrite(QueryTreeNode ast)
    {
        if (ast == null) return null;
        if (isGroupByCandidate(ast))
        {
            // Per-candidate state is reset, so nested candidates overwrite the state of the outer
            // one.
            forAst = ast;
            groupedPaths = new HashMap<VariableBinding, QueryTreeNode>();
            log = forAst.getSettings().getDebugOutput(1);

            // lets try.
            // check if only elements following the grouping element are accessed like
            // for $x = distinct-values($r//a) return
            // for $y = $r//a return
            // if ($x = $y/@id) - rewriting example
            QueryTreeNode nodeSource = ast.getChildAt(0).getChildAt(0);
            QueryTreeNode nextAST = ast.getChildAt(1);
            // Attempts at most one rewrite inside the loop body; children are still visited
            // afterwards.
            rewriteNested(nextAST, ast.xqType, nodeSource);
        }
        for (QueryTreeNode t : ast)
        {
            rewrite(t);
        }
        return ast;
    }

    /**
     * Searches the given subtree for a clause that can be rewritten against the groupie.
     *
     * @return true if a rewrite took place
     */
    private boolean rewriteNested(QueryTreeNode currentNode, VariableBinding groupie, QueryTreeNode reference)
    {
        // Inner loop clause: the rewrite is tried only if its bound path is reached by a step of
        // the reference path.
        if (currentNode.getType() == 70)
        {
            // if possible rewrite the groupie inside:
            QueryTreeNode boundPath = currentNode.getChildAt(0);
            QueryTreeNode rest = findEnclosingStep(reference, boundPath);
            if (rest != null)
            {
                // Records the path this variable stands for so later equivalence checks can look
                // through the variable.
                groupedPaths.put(currentNode.xqType, boundPath);
                // check the if clause for applicability:
                QueryTreeNode wherePart = currentNode.getChildAt(1);
                if (wherePart != null && wherePart.getType() == 75)
                {
                    QueryTreeNode parent = wherePart.getChildAt(0), condition = null;
                    while (parent != null)
                    {
                        // Type 103 chains conjunctions; the left side is tested first, then the
                        // right side is walked.
                        if (parent.getType() == 103)
                        {
                            condition = parent.getChildAt(0);
                            parent = parent.getChildAt(1);
                        }
                        else
                        {
                            condition = parent;
                            parent = null; // break
                        }
                        if (rewriteCondition(currentNode, groupie, reference, boundPath, rest, condition))
                        {
                            // condition is the true cond now, but AND_OP children should have been unlinked first:
                            condition.setType(198);
                            condition.setText("1");
                            condition.clearChildren();
                            return true;
                        }
                    }
                }
            }
        }
        else if (currentNode.getType() == 7)
        {
            QueryTreeNode nodesource = currentNode.getChildAt(0);
            QueryTreeNode predicate = currentNode.getChildAt(1);
            // Path step with a predicate of type 8 comparing with a type 36 condition, one side
            // being the grouped variable.
            if (predicate.getType() == 8)
            {
                QueryTreeNode condition = predicate.getChildAt(1);
                if (condition.getType() == 36)
                {
                    QueryTreeNode firstUnequal = findEnclosingStep(reference, nodesource);
                    if (firstUnequal != null && isEquivalent(firstUnequal.getChildAt(1), predicate.getChildAt(0), null, groupedPaths))
                    {
                        QueryTreeNode leftOp = condition.getChildAt(0), rightOp = condition.getChildAt(1);
                        if ((leftOp.getType() == 159 && leftOp.xqType == groupie && isEquivalent(
                                reference, rightOp, firstUnequal, groupedPaths))
                                || (rightOp.getType() == 159 && rightOp.xqType == groupie && isEquivalent(
                                        reference, leftOp, firstUnequal, groupedPaths)))
                        {
                            logRewrite(currentNode);
                            QueryTreeNode groupedFetch = buildGroupedFor(forAst, forAst.getChildAt(0).getChildAt(0), firstUnequal);
                            // Null means the path could not be inverted, so the tree is left
                            // unchanged and the search goes on.
                            if (groupedFetch != null)
                            {
                                currentNode.copyFrom(groupedFetch);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        for (QueryTreeNode child : currentNode)
        {
            // Stops at the first successful rewrite, since the loop clause has already been
            // restructured.
            if (rewriteNested(child, groupie, reference)) return true;
        }
        return false;
    }

    /**
     * Rewrite the where condition.
     *
     * @return true if the condition was turned into a group by clause
     */
    private boolean rewriteCondition(QueryTreeNode groupedForClause, VariableBinding groupie, QueryTreeNode reference,
            QueryTreeNode boundPath, QueryTreeNode rest, QueryTreeNode condition)
    {
        if (condition.getType() == 36)
        {
            QueryTreeNode leftOp = condition.getChildAt(0), rightOp = condition.getChildAt(1);
            if ((rightOp.getType() == 159 && rightOp.xqType == groupie && isEquivalent(leftOp,
                    reference, null, groupedPaths))
                    || (leftOp.getType() == 159 && leftOp.xqType == groupie && isEquivalent(
                            rightOp, reference, null, groupedPaths)))
            {
                logRewrite(groupedForClause);
                // Fresh variable standing for the group key, with its sequence bumped once for
                // each reference created.
                QueryTreeNode groupieNode = new QueryTreeNode(new CommonToken(159,
                        "node of groupie"), forAst.getSettings());
                groupieNode.xqType = new VariableBinding(new ExpandedQName("", "",
                        "groupie node variable"), true, false);
                groupieNode.xqType.sequence++;

                // create an inverted 'where' clause
                // TODO: performance: we can clone the predicates
                QueryTreeNode reverted;
                // Null when an axis cannot be inverted; the check comes before any tree change, so
                // a bail-out leaves the query untouched.
                reverted = invertPath(reference.getChildAt(0), rest.getChildAt(0), groupieNode);
                if (reverted == null) return false;

                // transform the inverse part to a group by element:
                forAst.setType(18);
                forAst.setText("group by");

                // rearrange the group by clause
                QueryTreeNode origDVCall = forAst.getChildAt(0), origReturnTree = forAst.getChildAt(1);
                // From here on forAst is mutated in place: children become reference, the inverted
                // key, the distinct-values call, then the return.
                forAst.setChild(0, reference);
                forAst.deleteChild(1);
                forAst.resultType = groupieNode.xqType;

                // rewrite the group keys
                forAst.addChild(reverted);

                // rewrite the collection of items to group
                origDVCall.setChild(0, groupieNode.copyNode());
                groupieNode.xqType.sequence++;
                forAst.addChild(origDVCall);

                // rewrite the return tree
                forAst.addChild(origReturnTree);

                VariableBinding groupVar = new VariableBinding(new ExpandedQName("", "", "group var"), false, false);
                QueryTreeNode groupFetch = new QueryTreeNode(groupedForClause, 159,
                        "group fetch");
                groupFetch.xqType = groupVar;
                groupFetch.xqType.sequence++;
                forAst.targetType = groupVar;

                // The inner loop now iterates over the current group instead of the original path.
                groupedForClause.setChild(0, groupFetch);
                return true;
            }
        }
        return false;
    }

    private void logRewrite(QueryTreeNode ast)
    {
        if (log != null)
            log.println(XQueryParserBase.createInfo(fileName, ast) + "Detected group by equivalent clause, rewriting query.");
    }

    /**
     * Rewrite the query
     *
     * @param forNode the for clause to turn into a group by clause
     * @param pathToGroupie the path in a grouped element. As an example this would be the <code>$x/id</code>
     * @param pathToGrouped the path to which pathToGroupie should be equal in order to be in the group.
     * @return the node fetching the grouped items, or null if the path cannot be inverted
     */
    private QueryTreeNode buildGroupedFor(QueryTreeNode forNode, QueryTreeNode pathToGroupie, QueryTreeNode pathToGrouped)
    {
        QueryTreeNode returnClause = forNode.getChildAt(1);

        QueryTreeNode groupieVar = new QueryTreeNode(pathToGroupie, 159, "groupie var");
        groupieVar.xqType = new VariableBinding(new ExpandedQName("", "", "groupie var"), true, false);
        QueryTreeNode invertedSteps = invertPath(pathToGroupie.getChildAt(0), pathToGrouped, groupieVar);
        if (invertedSteps == null) return null;

        // translate the for n return m into a for $x = m order by order($i) return for $i = $n group by n for $j = $x []
        // what we translate here:
        // for $x = m
        // return <e>{$x/b}</e>

        // to:
        // for $x in distinct-values(m) return
        // <e>distinct-values(
        // for $y in m return
        // if (m/d = $x/d) then $y/b else ())</e>

        // create for $x = distinct values
        forNode.setType(18);
        // Original children are cleared after returnClause was saved; they are re-added in
        // group-by order.
        forNode.clearChildren();

        forNode.addChild(pathToGroupie);
        forNode.addChild(invertedSteps);
        // The function URI must match the standard functions namespace to resolve as
        // distinct-values.
        QueryTreeNode dvCall = new QueryTreeNode(pathToGroupie, 19, "distinct-values");
        dvCall.qName = new ExpandedQName("", "http://www.w3.org/2005/xpath-functions", "distinct-values");
        dvCall.addChild(groupieVar.copyNode());
        forNode.addChild(dvCall);
        forNode.addChild(returnClause);

        QueryTreeNode groupedRetrieval = new QueryTreeNode(pathToGroupie, 159, "grouped fetch");
        groupedRetrieval.xqType = new VariableBinding(new ExpandedQName("", "", "grouped fetch"), false, false);

        forNode.resultType = groupieVar.xqType;
        // Both bindings get their sequence incremented to count the references made to them.
        forNode.resultType.sequence++;
        forNode.targetType = groupedRetrieval.xqType;
        forNode.targetType.sequence++;

        return groupedRetrieval;
    }

    /**
     * Returns the first steps that matches the given needle.
     */
    private QueryTreeNode findEnclosingStep(QueryTreeNode haystack, QueryTreeNode needle)
    {
        QueryTreeNode currentHaystack;

        // Walks down first children; returns the step whose child matches, not the match itself.
        while ((currentHaystack = haystack.getChildAt(0)) != null)
        {
            if (isEquivalent(currentHaystack, needle, null, groupedPaths)) return haystack;
            haystack = currentHaystack;
        }
        return null;
    }

    /**
     * Test if the left and right expression are equivalent for a grouping.
     */
    public static boolean isEquivalent(QueryTreeNode left, QueryTreeNode right, QueryTreeNode contextItemSubstitute,
            Map<VariableBinding, QueryTreeNode> pathSubstitutions)
    {
        // Exactly one null means not equivalent; two nulls count as equivalent.
        if ((left == null) != (right == null)) return false;
        if (left == null) return true;

        boolean equal = XQueryParserBase.isEquivalent(left, right);
        assert right != null;
        if (!equal)
        {
            if (left.getType() == 159)
            {
                // Variables are resolved through recorded paths so a variable and its path compare
                // equal.
                if (pathSubstitutions != null && pathSubstitutions.containsKey(left.xqType)) equal = isEquivalent(
                        pathSubstitutions.get(left.xqType), right, contextItemSubstitute, pathSubstitutions);
            }
            else if (left.getType() == 7 && right.getType() == 35)
            {
                // TODO: this is not 100% safe. $x/a = . could generate something else than $x = .
                // but we'll take the risk
                if (left.getChildAt(0) == contextItemSubstitute) equal = isEquivalent(left.getChildAt(1), right,
                        contextItemSubstitute, pathSubstitutions);
            }
            return equal;
        }
        else
        {
            // Node-level equivalence still requires matching child count and pairwise equivalent
            // children.
            if (left.getChildCount() != right.getChildCount()) return false;

            for (int i = 0; i < left.getChildCount(); ++i)
            {
                QueryTreeNode leftChild = left.getChildAt(i), rightChild = right.getChildAt(i);

                equal = isEquivalent(leftChild, rightChild, contextItemSubstitute, pathSubstitutions);
                if (!equal) return false;
            }
            return true;
        }
    }

    /**
     * Invert the given pathsteps. After invocation, the structure will retain the inverted steps up to and including
     * upTo. The upTo path will be replaced with the returned ast.
     *
     * @param pathSteps the steps to invert
     * @param upTo the step up to which to we should revert
     * @param upToReplacement the replacement of the reverted upTo ast. An as an example if upTo is $x/a/b/c and
     *            upToReplacement is $y, the reverted subtree will be child2parent($y) subtree($y)/fn:name(.) = "c")
     * @return the ast will replace the upTo element so if upTo = $x/a/b/c we will return
     *         child2parent(child2parent($y)).changechildren(subtree($y))
     */
    private QueryTreeNode invertPath(QueryTreeNode pathSteps, QueryTreeNode upTo, QueryTreeNode upToReplacement)
    {
        try
        {
            QueryTreeNode invertedAST = new QueryTreeNode(pathSteps, 7, "inv root");
            // Any step that is not a path step or uses an axis that cannot be inverted throws,
            // which is turned into a null result.
            QueryTreeNode lastStep = invertStep(pathSteps, upTo, invertedAST);
            lastStep.addFirstChild(upToReplacement);
            return invertedAST;
        }
        catch (IllegalArgumentException iae)
        {
            return null; // bail on the current part
        }
    }

    private QueryTreeNode invertStep(QueryTreeNode pathSteps, QueryTreeNode upTo, QueryTreeNode invertedAST)
    {
        if (pathSteps.getType() != 7) throw new IllegalArgumentException("not a pathstep");
        QueryTreeNode returnAST;
        // Recurses down to upTo first, so inverted steps nest outward in reverse order.
        if (pathSteps != upTo)
        {
            // recursive calls
            QueryTreeNode parent = invertStep(pathSteps.getChildAt(0), upTo, invertedAST);

            QueryTreeNode reverted = new QueryTreeNode(pathSteps, 7, "reverted");
            parent.addFirstChild(reverted);
            returnAST = reverted;
        }else
        {
            returnAST = invertedAST;
        }
        returnAST.xqType = new VariableBinding(XQueryParserBase.TUPLE_VAR_NAME, true, false);
        QueryTreeNode nametest = pathSteps.getChildAt(1).copyNode();
        returnAST.addChild(nametest);

        // search for the axisstep and the context node:
        QueryTreeNode axisstep = nametest.getChildAt(0).copyNode();
        // hack the axis here
        axisstep.setType(invertAxis(axisstep.getType()));
        nametest.setChild(0, axisstep);
        // The inverted axis step is evaluated from the tuple variable bound on this step.
        QueryTreeNode contextFetch = new QueryTreeNode(axisstep, 159, "%$");
        contextFetch.xqType = returnAST.xqType;
        contextFetch.xqType.sequence++;
        axisstep.setChild(0, contextFetch);

        return returnAST;
    }
    private static int invertAxis(int currAxis)
    {
        switch (currAxis)
        {
        // Axis codes are swapped in pairs; 142 and 144 both map to 147, so the mapping is not a
        // bijection.
        case 142:
        case 144:
            return 147;
        case 145:
            return 148;
        case 146:
            return 149;
        case 147:
            return 144;
        case 148:
            return 145;
        case 149:
            return 146;
        case 150:
        case 151:
        case 152:
        case 153:
            // Following and preceding axes cannot be reversed, so inversion bails out.
            throw new IllegalArgumentException("Cannot revert following/preceding axis");
        default:
            return currAxis;
        }
    }
}
