/*
 * Walks a parsed query tree and retypes eligible function-call nodes as tail calls. markTailCalls
 * does nothing unless the root is a nil list node. For each child of type 214, it takes child 1,
 * or child 2 when child 1 has type 21. markExpr descends through some node types and reports
 * whether every path it followed ended in a marked call.
 */
package minetra.engine;

import java.io.PrintStream;

/**
 * Utility class to analyse a query, and mark eligible function-calls for tail-recursion.
 */
public final class TailCallMarker
{
	private TailCallMarker()
	{ //private constructor
	}

	public static void markTailCalls(String filename, QueryTreeNode tree)
	{
		if (!tree.isNil())
			return;
		for (QueryTreeNode ast : tree)
		{
			if (ast.getType() == 214)
			{
				QueryTreeNode expr = ast.getChildAt(1);
				if (expr.getType() == 21)
					expr = ast.getChildAt(2);
				markExpr(filename, expr, true);

			}
		}
	}

	private static boolean markExpr(String filename, QueryTreeNode expr, boolean sequencePermitted)
	{
		if (expr.getType() == 99)
		{
			QueryTreeNode sub = expr.getChildAt(1);
			boolean res = markExpr(filename, sub, sequencePermitted);
            // &= still evaluates the second branch, so both branches are marked even if the first
            // returns false.
            res &= markExpr(filename, expr.getChildAt(2), sequencePermitted);
			return res;
		}

		if (expr.getType() == 74)
		{
			return markExpr(filename, expr.getChildAt(1), sequencePermitted);
		}

		if (expr.getType() == 70)
		{
			// Below a node of type 70, a sequence node is not descended into.
			return markExpr(filename, expr.getChildAt(1), false);
		}
		if (expr.getType() == 75)
		{
			return markExpr(filename, expr.getChildAt(1), sequencePermitted);
		}
		if (expr.getType() == 48 && sequencePermitted)
		{
			return markSequence(filename, expr);
		}
		if (expr.getType() == 201)
		{
			// Retype the function call as a tail call
			expr.setType(6);
			PrintStream debugStream = expr.getSettings().getDebugOutput(1);
			if (debugStream != null)
				debugStream.println(new SourceInfo(filename, expr) + "Marking call to " + expr.qName + " for tail recursion");
			return true;
		}
		return false;
	}

	private static boolean markSequence(String filename, QueryTreeNode expr)
	{
		// Children are visited from last to first, and the walk stops at the first unmarkable one.
		// With children A, B and call C, where B fails, C is marked and A is never visited.
		for (int i = expr.getChildCount() - 1; i >= 0; i--)
		{
			if (!markExpr(filename, expr.getChildAt(i), true))
			{
				return false;
			}
		}
		return true;
	}

}
